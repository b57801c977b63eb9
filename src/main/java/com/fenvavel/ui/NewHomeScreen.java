/*
 * Activity that only shows the new_ivt_layout screen when it is created.
 */
package com.fenvavel.ui;

import android.app.Activity;
import android.os.Bundle;

import com.fenvavel.R;

public class NewHomeScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_ivt_layout);
	}
}
