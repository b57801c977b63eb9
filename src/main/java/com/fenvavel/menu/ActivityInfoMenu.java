/*
 * Shows the build's version name from BuildConfig and opens the help video links screen when the
 * help row is tapped. Up closes it through FenvavelActivity.
 */
package com.fenvavel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvavel.ActivityHelpVideoLinks;
import com.fenvavel.BuildConfig;
import com.fenvavel.R;
import com.fenvavel.ui.FenvavelActivity;

/**
 * Info menu: the app's version and the help video links.
 */
public class ActivityInfoMenu extends FenvavelActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_menu);

		((TextView) findViewById(R.id.textViewVersion)).setText("Version " + BuildConfig.VERSION_NAME);

		// The help button is a whole LinearLayout row, so a tap anywhere on it counts.
		LinearLayout myButton = (LinearLayout) findViewById(R.id.helpVideosButton);
		myButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent myIntent = new Intent(view.getContext(), ActivityHelpVideoLinks.class);
				startActivity(myIntent);
			}
		});
	}
}
