/*
 * Stand-in for Auth0's Android SDK (sign-in service, which can't be had here): the Auth0 account
 * object. Sign-in in this stand-in is local: WebAuthProvider signs in the user whose e-mail the
 * system property "fenvavel.auth.email" names.
 */
package com.auth0.android;

import android.content.Context;

public class Auth0 {

    private final Context mContext;

    public Auth0(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return mContext;
    }
}
