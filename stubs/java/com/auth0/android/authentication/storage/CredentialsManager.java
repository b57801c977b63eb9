/*
 * Stand-in for Auth0's Android SDK CredentialsManager (which can't be had): saves, gives back and
 * clears the signed-in user's credentials in a SharedPreferencesStorage. Credentials are valid
 * while their access token has not expired. getCredentials calls back on the main looper.
 */
package com.auth0.android.authentication.storage;

import android.os.Handler;
import android.os.Looper;

import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

import java.util.Date;

public class CredentialsManager {

    private static final String KEY_ACCESS_TOKEN = "com.auth0.access_token";
    private static final String KEY_SCOPE = "com.auth0.scope";
    private static final String KEY_EXPIRES_AT = "com.auth0.expires_at";

    private final AuthenticationAPIClient mApiClient;
    private final SharedPreferencesStorage mStorage;

    public CredentialsManager(AuthenticationAPIClient apiClient, SharedPreferencesStorage storage) {
        mApiClient = apiClient;
        mStorage = storage;
    }

    public void saveCredentials(Credentials credentials) {
        mStorage.store(KEY_ACCESS_TOKEN, credentials.getAccessToken());
        mStorage.store(KEY_SCOPE, credentials.getScope());
        mStorage.store(KEY_EXPIRES_AT, credentials.getExpiresAt().getTime());
    }

    /**
     * Unlike Auth0's manager, which still counts expired credentials as valid while a refresh
     * token is stored, this stub goes by the expiry time alone and never renews them.
     */
    public boolean hasValidCredentials() {
        return mStorage.retrieveString(KEY_ACCESS_TOKEN) != null
                && mStorage.retrieveLong(KEY_EXPIRES_AT) > System.currentTimeMillis();
    }

    public void getCredentials(final Callback<Credentials, CredentialsManagerException> callback) {
        final boolean valid = hasValidCredentials();
        final Credentials credentials = valid ? new Credentials(mStorage.retrieveString(KEY_ACCESS_TOKEN),
                mStorage.retrieveString(KEY_SCOPE), new Date(mStorage.retrieveLong(KEY_EXPIRES_AT))) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    callback.onSuccess(credentials);
                } else {
                    callback.onFailure(new CredentialsManagerException("No valid credentials were saved"));
                }
            }
        });
    }

    public void clearCredentials() {
        mStorage.remove(KEY_ACCESS_TOKEN);
        mStorage.remove(KEY_SCOPE);
        mStorage.remove(KEY_EXPIRES_AT);
    }
}
