/*
 * Stand-in for Auth0's Android SDK UserProfile (which can't be had): the signed-in user.
 */
package com.auth0.android.result;

public class UserProfile {

    private final String mEmail;

    public UserProfile(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
