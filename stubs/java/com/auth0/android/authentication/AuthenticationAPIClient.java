/*
 * Stand-in for Auth0's Android SDK AuthenticationAPIClient (which can't be had): userInfo answers
 * the profile of the user an access token was issued to. The callback runs on the main looper.
 */
package com.auth0.android.authentication;

import android.os.Handler;
import android.os.Looper;

import com.auth0.android.Auth0;
import com.auth0.android.callback.Callback;
import com.auth0.android.request.Request;
import com.auth0.android.result.UserProfile;

public class AuthenticationAPIClient {

    private final Auth0 mAuth0;

    public AuthenticationAPIClient(Auth0 auth0) {
        mAuth0 = auth0;
    }

    public Request<UserProfile, AuthenticationException> userInfo(final String accessToken) {
        return new Request<UserProfile, AuthenticationException>() {
            @Override
            public void start(final Callback<UserProfile, AuthenticationException> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String email = AccessTokens.emailOf(accessToken);
                        if (email != null) {
                            callback.onSuccess(new UserProfile(email));
                        } else {
                            callback.onFailure(new AuthenticationException("Invalid access token"));
                        }
                    }
                });
            }
        };
    }
}
