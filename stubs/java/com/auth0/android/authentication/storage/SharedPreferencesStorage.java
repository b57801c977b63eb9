/*
 * Stand-in for Auth0's Android SDK SharedPreferencesStorage (which can't be had): keeps the
 * credentials in the app's SharedPreferences file "com.auth0.authentication.storage".
 */
package com.auth0.android.authentication.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesStorage {

    private final SharedPreferences mPreferences;

    public SharedPreferencesStorage(Context context) {
        mPreferences = context.getSharedPreferences("com.auth0.authentication.storage", Context.MODE_PRIVATE);
    }

    public void store(String name, String value) {
        mPreferences.edit().putString(name, value).commit();
    }

    public void store(String name, long value) {
        mPreferences.edit().putLong(name, value).commit();
    }

    public String retrieveString(String name) {
        return mPreferences.getString(name, null);
    }

    /**
     * A missing value reads as 0 here; Auth0's storage gives null.
     */
    public long retrieveLong(String name) {
        return mPreferences.getLong(name, 0L);
    }

    public void remove(String name) {
        mPreferences.edit().remove(name).commit();
    }
}
