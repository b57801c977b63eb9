/*
 * Builds a two-button leave warning on the given activity and shows it. The warning text goes into
 * an inflated dialog_text layout, which is set as the dialog's custom view.
 */
package com.fenvavel.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.R;

public class LeaveDialogHelper {

	/**
	 * Asks before leaving a screen with scanned tags. Leave dismisses the dialog and finishes the
	 * activity. Stay only dismisses the dialog.
	 */
	public static void showLeaveNotification(final Activity activity){
		//create message
	    View dialogTextView = activity.getLayoutInflater().inflate(R.layout.dialog_text, null);
	    // The message is written into the inflated view rather than through setContentText, and
	    // that view is attached below with setCustomView.
	    TextView descriptionTextView = (TextView)dialogTextView.findViewById(R.id.message);
	    descriptionTextView.setText("You have scanned tags, if you go back any unsaved changes will be lost.\n Do you want to leave this screen?");
	    
	    SweetAlertDialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
	    dialog.setTitleText("Report Not Saved")
	          .setCustomImage(R.drawable.invisiicon72)
	          .setConfirmText("Leave")
	          .setCancelText("Stay")
	          .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
	            @Override
	            public void onClick(SweetAlertDialog sDialog) {
	            	// The dialog is dismissed before finish, so its window closes ahead of the
	            	// activity that owns it.
	            	sDialog.dismiss();
	            	activity.finish();
	            }
	        })
	        .setCancelButton("Stay", new SweetAlertDialog.OnSweetClickListener() {
	                @Override
	                public void onClick(SweetAlertDialog sDialog) {
	                    sDialog.dismissWithAnimation();
	                }
	            })
	        .setCustomView(dialogTextView);
	    // Back presses and outside touches are ignored, so only Leave or Stay can close the
	    // dialog.
	    dialog.setCancelable(false);
	    dialog.show();
	}
	
}
