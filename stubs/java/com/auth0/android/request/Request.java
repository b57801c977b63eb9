/*
 * Stand-in for Auth0's Android SDK Request (which can't be had): a call that is started with a
 * callback.
 */
package com.auth0.android.request;

import com.auth0.android.callback.Callback;

public interface Request<T, U extends Exception> {

    void start(Callback<T, U> callback);
}
