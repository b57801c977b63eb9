package com.fenvavel.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * This class is primarily designed to help request and display permission dialogs
 * so that the code is all in one location.
 */
public class PermissionsHelper {
    public static final int MY_PERMISSIONS_REQUEST_WRITE_FILE = 1;

    public static boolean requestFilePermission(final Activity activityContext) {
        if (ContextCompat.checkSelfPermission(activityContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activityContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                PermissionsHelper.showFilePermissionsDialog(activityContext);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activityContext,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_FILE);
            }
            return false;
        } else {
            return true;
        }
    }

    public static void showFilePermissionsDialog(final Activity activityContext) {
        SweetAlertDialog sw = new SweetAlertDialog(activityContext, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("Job Pickup")
                .setContentText("Invisi-Tag needs to permission to create report files on your device" +
                        " so you can store, export, or email them. \n Press \"Allow\" to use this feature.")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        ActivityCompat.requestPermissions(activityContext,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_FILE);
                    }
                });
        sw.setCancelable(false);
        sw.show();
    }
}
