/*
 * Stand-in for Auth0's Android SDK Credentials (which can't be had): the tokens a sign-in gives.
 */
package com.auth0.android.result;

import java.util.Date;

public class Credentials {

    private final String mAccessToken;
    private final String mScope;
    private final Date mExpiresAt;

    public Credentials(String accessToken, String scope, Date expiresAt) {
        mAccessToken = accessToken;
        mScope = scope;
        mExpiresAt = expiresAt;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getScope() {
        return mScope;
    }

    public Date getExpiresAt() {
        return mExpiresAt;
    }
}
