/*
 * Shows a one-button alert with the app icon, a title and a message. Confirming dismisses it and,
 * when asked, also finishes the calling activity.
 */
package com.fenvavel.dialog;

import android.app.Activity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.R;

public class BasicDialogBuilder {
	
	public static void showBasicAlertDialog(final Activity activityContext, String title, String message, final boolean finishOnConfirm) {
		new SweetAlertDialog(activityContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
	     .setCustomImage(R.drawable.invisiicon72)
	     .setTitleText(title)
	     .setContentText(message)
	     .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
	        @Override
	        public void onClick(SweetAlertDialog sDialog) {
	        	sDialog.dismissWithAnimation();
	        	// Passing true closes the calling screen on confirm, as GroupAssign does after a
	        	// save.
	        	if (finishOnConfirm) activityContext.finish();
	        }
	    }).show();
	}

}
