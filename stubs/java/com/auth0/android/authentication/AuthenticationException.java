/*
 * Stand-in for Auth0's Android SDK AuthenticationException (which can't be had): why sign-in or a
 * user-info call failed.
 */
package com.auth0.android.authentication;

public class AuthenticationException extends RuntimeException {

    public AuthenticationException(String message) {
        super(message);
    }
}
