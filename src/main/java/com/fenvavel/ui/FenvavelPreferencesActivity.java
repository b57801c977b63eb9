/*
 * Preference screen that adds nothing to the behavior PreferenceActivity already has.
 */
package com.fenvavel.ui;

import android.preference.PreferenceActivity;

public class FenvavelPreferencesActivity extends PreferenceActivity {

}
