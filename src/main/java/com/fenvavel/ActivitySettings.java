/*
 * Hosts the settings screen, whose preferences live in the private "FenvavelPrefs" file. Tapping
 * the backup entry first checks storage write permission, then exports the database through
 * DbBackup and offers the file to other apps through a FileProvider share chooser. Entering an
 * employee id looks the employee up in the database helper held by GlobalState; a match stores
 * that employee's UUID and refreshes the summary, and a miss shows an error dialog. The email
 * account entry simply mirrors its current value in its summary.
 */
package com.fenvavel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.util.DbBackup;

import java.io.File;

@SuppressWarnings("deprecation")
public class ActivitySettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    Preference backupDatabase;
    private Uri fileUri;
    DataBaseHelper myDbHelper;
    GlobalState gs;
    private static final int MY_PERMISSIONS_REQUEST_FILE = 3;
    SharedPreferences myPrefs;
    SharedPreferences.Editor prefEdit;
    Preference employee;
    Preference account;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gs = (GlobalState)getApplication();
        myDbHelper = gs.getDbHelper();

        // The file name and mode must be set before addPreferencesFromResource. Otherwise the
        // preferences bind to the default shared-preferences file rather than "FenvavelPrefs".
        PreferenceManager mgr = getPreferenceManager();
        mgr.setSharedPreferencesName("FenvavelPrefs");
        mgr.setSharedPreferencesMode(MODE_PRIVATE);
        myPrefs = mgr.getSharedPreferences();
        prefEdit=myPrefs.edit();
        addPreferencesFromResource(R.xml.activity_settings);


        backupDatabase = findPreference("pref_key_backup_database");
        // The export only runs when permission is already granted; otherwise the permission flow
        // starts and the user has to tap this entry again, because the grant callback does not
        // start the export.
        backupDatabase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                if(requestFilePermission()) {
                    try {
                        File fileToBackup = DbBackup.exportDb();
                        // The authority string must match a FileProvider the app declares, and the
                        // file must sit under that provider's configured paths, or getUriForFile
                        // throws the IllegalArgumentException caught below.
                        fileUri = FileProvider.getUriForFile(
                                ActivitySettings.this,
                                "com.fenvavel.my.package.name.provider",
                                fileToBackup);

                        Intent emailIntent = new Intent();
                        emailIntent.setAction(Intent.ACTION_SEND);
                        // Put the Uri of the backup file into the share intent
                        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                        // A custom MIME type means the chooser lists only apps whose filters
                        // accept this type or a wildcard.
                        emailIntent.setType("application/vnd.com.fenvavel.db");
                        startActivity(Intent.createChooser(emailIntent, "Share your data with..."));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
                // Returns true in every case, so the click counts as handled even when permission
                // was missing or the export failed.
                return true;
            }

        });

        employee = findPreference("pref_key_employee");
        employee.setOnPreferenceChangeListener(this);

        // The stored address is read directly so the summary shows it on opening; when no account
        // is saved, the default "" leaves the summary blank.
        String emailAcct = myPrefs.getString("emailAccount","");
        account = findPreference("emailAccount");

        account.setSummary(""+emailAcct);
        account.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The summary is set before the new value is saved; returning true then lets the
                // preference store it.
                account.setSummary((String)o);
                return true;
            }
        });

        setupActiveEmployeePreferenceView();
    }

    /**
     * See what employee is active by finding their uuid
     */
    private void setupActiveEmployeePreferenceView() {
        String empUuid = myPrefs.getString("employeeUUID","");
        IVTEmployee emp = myDbHelper.esd.queryForEmployeeByUUID(empUuid);

        if(emp != null){
            employee.setSummary("Active Employee: " + emp.employeeName);
        }

    }



    /**
     * The empty click handler only lets the Ok button close the dialog, and setCancelable(false)
     * means Ok is the only way out.
     */
    private void showBarcodeEnabledEmployeeLogin() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this)
                .setTitle("Barcode Unlocked!")
                .setMessage("You can now use barcode to scan equipment with FenvaVel. From the main menu select the barcode option from the drop down. In the scan screens press barcode to begin scanning.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.setCancelable(false);
        builder.show();
    }


    private void showInvalidEmployeeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this)
                .setTitle("Employee Login Failed!")
                .setMessage("Incorrect login, please login with your supplied employee id. For more information visit the enterprise website and check the employees section.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Returns true only when write permission is already held. Otherwise it either shows an
     * explanation dialog, when the system says a rationale is due, or asks for permission at once,
     * and returns false in both cases.
     */
    private boolean requestFilePermission() {
        // Check if we have write permission
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);


        if (writePermission != PackageManager.PERMISSION_GRANTED) {

            // We don't have permission so prompt the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showFilePermissionDialog();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_FILE
                );
            }

            return false;
        } else{
            return true;
        }
    }

    private void showFilePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this)
                .setTitle("Invisi-Tag needs permission.")
                .setMessage("Invisi-Tag needs to permission to access device file storage. This is required to back up the app. \n Press \"Allow\" to use this feature.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses the same request code as the direct request, so both paths reach
                        // onRequestPermissionsResult in the same way.
                        ActivityCompat.requestPermissions(ActivitySettings.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_FILE);
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Grant results arrive in the same order as the requested permissions, so index 0 is the
        // single write permission asked for.
        if (requestCode == MY_PERMISSIONS_REQUEST_FILE) {

            if (grantResults.length > 0) {
                switch (grantResults[0]) {
                    case PackageManager.PERMISSION_GRANTED:
                        break;
                }
            }

        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {

        // The entered value is treated as an employee id, not stored as such. Returning false
        // below keeps the framework from saving the typed id under pref_key_employee; only the
        // matched employee's UUID is saved.
        if( preference.getKey().equals("pref_key_employee")) {

            String empId = (String)o;

            IVTEmployee ivtEmployee =  myDbHelper.esd.queryForEmployeeWithId(empId);

            if(ivtEmployee != null){
                prefEdit.putString("employeeUUID", ivtEmployee.cloudUUID);
                // commit writes synchronously, so the refresh on the next line reads the new UUID
                // from the same preferences.
                prefEdit.commit();
                setupActiveEmployeePreferenceView();

                // Only the exact string "1" counts as barcode-enabled; any other value skips the
                // notice.
                if (ivtEmployee.barCodeEnabled.equals("1")){
                    showBarcodeEnabledEmployeeLogin();
                }

            }else{
               showInvalidEmployeeDialog();
            }
            return false;
        }
        // Other preferences wired to this listener keep their new value.
        return true;
    }
}
