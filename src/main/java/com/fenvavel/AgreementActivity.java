/*
 * Decides at launch whether to show the agreement screen by checking whether the key agreement
 * exists in the FenvavelPrefs preferences. When the key is absent, firstLaunch shows the
 * agreement, and only a checked box lets the user continue, which stores the key. Either path then
 * starts FenvavelMenu and finishes this activity.
 */
package com.fenvavel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.menu.FenvavelMenu;

/**
 * Launch gate: the agreement is shown until it is accepted once, then the app goes straight to
 * FenvavelMenu.
 */
public class AgreementActivity extends Activity {

	private SharedPreferences myPrefs;
	private SharedPreferences.Editor prefEdit;
	CheckBox agreeBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myPrefs = getSharedPreferences("FenvavelPrefs", MODE_PRIVATE);
		prefEdit = myPrefs.edit();
		// Only the key's presence is checked, not its stored value.
		if (!myPrefs.contains("agreement")){
			firstLaunch();
		} else {
			normalStartup();
		}
	}
	
	private void normalStartup(){
		Intent intent = new Intent(getBaseContext(), FenvavelMenu.class);
		startActivity(intent);
		// finish() removes this screen so Back from the menu does not return to it.
		finish();
	}
	
	public void firstLaunch(){
		
		// The layout is set only on this path; a normal startup leaves without drawing anything.
		setContentView(R.layout.agreement);
		
		Button agreeButton = (Button) findViewById(R.id.agreeButton);
		agreeBox = (CheckBox)findViewById(R.id.agreeBox);
		
		agreeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				if (agreeBox.isChecked()) {
					prefEdit.putBoolean("agreement", true);
					// commit() writes synchronously, so the flag is stored before the menu opens.
					prefEdit.commit();
					Intent intent = new Intent(getBaseContext(), FenvavelMenu.class);
					startActivity(intent);
					finish();
				} else {
					showCheckboxDialog("You must check the box\nto agree to the terms\n and conditions above.");
				}
			}
		});
	}
	private void showCheckboxDialog(String message) {

		SweetAlertDialog sad = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE).setCustomImage(R.drawable.invisiicon72).setTitleText("Agreement")
				.setContentText(message).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
					}
				});

		sad.show();
	}
}
