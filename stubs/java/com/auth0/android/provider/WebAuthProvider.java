/*
 * Stand-in for Auth0's Android SDK WebAuthProvider (browser sign-in, which can't be had here).
 * login(...).start signs in the user whose e-mail the system property "fenvavel.auth.email"
 * names, with an access token valid for a day; with the property unset or blank it fails with an
 * AuthenticationException. logout(...).start always succeeds (the caller clears its stored
 * credentials). Callbacks run on the main looper, as when the browser returns to the app.
 */
package com.auth0.android.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AccessTokens;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

import java.util.Date;

public class WebAuthProvider {

    public static final String EMAIL_PROPERTY = "fenvavel.auth.email";
    private static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;

    public static LoginBuilder login(Auth0 auth0) {
        return new LoginBuilder(auth0);
    }

    public static LogoutBuilder logout(Auth0 auth0) {
        return new LogoutBuilder(auth0);
    }

    public static class LoginBuilder {
        private final Auth0 mAuth0;
        private String mScheme = "https";
        private String mAudience;
        private String mScope = "openid";

        LoginBuilder(Auth0 auth0) {
            mAuth0 = auth0;
        }

        public LoginBuilder withScheme(String scheme) {
            mScheme = scheme;
            return this;
        }

        public LoginBuilder withAudience(String audience) {
            mAudience = audience;
            return this;
        }

        public LoginBuilder withScope(String scope) {
            mScope = scope;
            return this;
        }

        public void start(Context context, final Callback<Credentials, AuthenticationException> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String email = System.getProperty(EMAIL_PROPERTY);
                    if (email == null || email.trim().isEmpty()) {
                        callback.onFailure(new AuthenticationException("Sign-in failed: no user signed in"));
                    } else {
                        callback.onSuccess(new Credentials(AccessTokens.issue(email.trim()), mScope,
                                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS)));
                    }
                }
            });
        }
    }

    public static class LogoutBuilder {
        private final Auth0 mAuth0;
        private String mScheme = "https";

        LogoutBuilder(Auth0 auth0) {
            mAuth0 = auth0;
        }

        public LogoutBuilder withScheme(String scheme) {
            mScheme = scheme;
            return this;
        }

        public void start(Context context, final Callback<Void, AuthenticationException> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(null);
                }
            });
        }
    }
}
