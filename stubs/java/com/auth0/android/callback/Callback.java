/*
 * Stand-in for Auth0's Android SDK Callback (which can't be had): the outcome of a sign-in call.
 * The stand-in always calls it on the main looper.
 */
package com.auth0.android.callback;

public interface Callback<T, U extends Exception> {

    void onSuccess(T result);

    void onFailure(U error);
}
