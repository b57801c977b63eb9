/*
 * Shows the settings screen and writes each change straight to the private "FenvavelPrefs"
 * preferences as the user acts. The two check boxes save on every click. The employee login dialog
 * looks up a typed ID through the database helper taken from the application object and stores the
 * matching employee's cloud UUID. The backup button exports the database and hands the file to a
 * share chooser. onCreate must run first, because it fills myPrefs, prefEdit and myDbHelper, which
 * every listener and dialog here reads.
 */
package com.fenvavel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.util.DbBackup;
import com.fenvavel.util.SharedPreferencesHelper;

import java.io.File;
import java.util.List;

/**
 * Settings screen. Every value is stored in the "FenvavelPrefs" file; some go through
 * SharedPreferencesHelper and some through the editor held here.
 */
public class FenvavelPreferencesActivity extends Activity {

	// Account settings
	private EditText accountEmailField;
	private EditText passwordField;

	private Button exportDb;

	// Employee
	private TextView textViewActiveEmployee;
	private Button buttonChangeActiveEmployee;

	// Force full sync
	private CheckBox forceFullSync;

	// Past due reminders always on
	private CheckBox checkBoxPastDueReminders;

	// preference
	private SharedPreferences myPrefs;
	/**
	 * A single editor is shared by every listener. Each write is followed by commit(), which
	 * writes synchronously, so the new value is on disk before any later read of myPrefs.
	 */
	private SharedPreferences.Editor prefEdit;

	DataBaseHelper myDbHelper;

	GlobalState gs = null;
	/**
	 * Content URI of the most recently exported backup, reset each time the export button shares a
	 * file.
	 */
	private Uri fileUri;

	/**
	 * Request code that links the storage permission prompt to onRequestPermissionsResult. Both
	 * the direct request and the one started after the explanation dialog use it.
	 */
	private static final int MY_PERMISSIONS_REQUEST_FILE = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gs = (GlobalState) getApplication();
		// The helper comes from the application object, so this screen works on the app-wide
		// database helper instead of opening its own.
		myDbHelper = gs.getDbHelper();
		setContentView(R.layout.preferences_menu);
		
		// MODE_PRIVATE keeps the file readable only by this app, and the editor made from it is
		// reused for every later write.
		myPrefs = this.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE);
		prefEdit = myPrefs.edit();
		
		// force full sync
		forceFullSync = (CheckBox) findViewById(R.id.forceFullSyncCheckBox);
		// The checked state is read through the helper, while clicks write the "fullSync" key
		// directly with prefEdit.
		forceFullSync.setChecked(SharedPreferencesHelper.getIsFullSync(this));
		forceFullSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked() already reflects the new state when the click listener runs, so the
				// saved value matches what the user sees.
				prefEdit.putBoolean("fullSync", forceFullSync.isChecked());
				prefEdit.commit();
			}
		});

		// past due reminders alway on
		checkBoxPastDueReminders = (CheckBox) findViewById(R.id.checkBoxPastDueReminders);
		checkBoxPastDueReminders.setChecked(SharedPreferencesHelper.getPastDueRemindersAlwaysOn(this));
		checkBoxPastDueReminders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferencesHelper.setPastDueRemindersAlwaysOn(checkBoxPastDueReminders.isChecked(),
						FenvavelPreferencesActivity.this);
			}
		});


		//login
		accountEmailField = (EditText) findViewById(R.id.editAccount);
		accountEmailField.setText(SharedPreferencesHelper.getAccountLogin(this));
		// The stored login is shown in grey. It is only written back through the account confirm
		// dialog.
		accountEmailField.setTextColor(Color.GRAY);
		
		// The password field starts empty. A value is only stored when the confirm dialog finds
		// the field non-empty.
		passwordField = (EditText) findViewById(R.id.editPassword);
		
		exportDb = (Button) findViewById(R.id.buttonBackupDb);
		exportDb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// requestFilePermission returns true only when the permission is already held. On
				// the first press it starts a request and returns false, so nothing is exported
				// until the user presses again after granting.
				if (requestFilePermission()) {
					try {
						File file = DbBackup.exportDb();

						// The authority string must match a provider whose paths cover the
						// exported file. Otherwise getUriForFile throws IllegalArgumentException,
						// which is caught below and only logged, so no share sheet appears.
						fileUri = FileProvider.getUriForFile(FenvavelPreferencesActivity.this,
								"com.fenvavel.my.package.name.provider", file);
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
						// The custom MIME type limits the chooser to apps that accept this type or
						// any type.
						shareIntent.setType("application/vnd.com.fenvavel.db");
						startActivity(Intent.createChooser(shareIntent, "Share your data with..."));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		});

		textViewActiveEmployee = (TextView) findViewById(R.id.textViewActiveEmployee);
		buttonChangeActiveEmployee = (Button) findViewById(R.id.buttonChangeEmployee);
		buttonChangeActiveEmployee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every employee is loaded only to check whether any exist. With an empty table,
				// an explanation dialog is shown instead of the login prompt.
				List<IVTEmployee> employees = myDbHelper.esd.queryForAllEmployees();
				if (employees.size() > 0) {
					showChangeActiveEmployeeDialog("Login with your supplied employee ID. For more information visit the enterprise website and check the employees section.");
				} else {
					showNoEmployeesDialog();
				}
			}
		});
		// Fills in the name of the already stored employee, if any, when the screen opens.
		setupActiveEmployeeTextView();
	}

	/**
	 * Builds the employee ID prompt. The message parameter lets the same dialog be reopened with
	 * error text after a failed login.
	 */
	private void showChangeActiveEmployeeDialog(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_longtext_entry, null);

		final EditText editTextEmployeeID = (EditText) dialogLayout.findViewById(R.id.name);
		TextView messageBody = (TextView) dialogLayout.findViewById(R.id.message);

		editTextEmployeeID.setHint("ID");
		messageBody.setText(message);

		SweetAlertDialog dialog = new SweetAlertDialog(FenvavelPreferencesActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
		dialog.setTitleText("Employee Login")
				.setCustomImage(R.drawable.invisiicon72)
				.setConfirmText("Ok")
				.setCancelText("Cancel")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						String employeeID = editTextEmployeeID.getText().toString();
						// The typed text is passed to the lookup as entered, including an empty
						// string.
						IVTEmployee e = myDbHelper.esd.queryForEmployeeWithId(employeeID);
						if (e != null) {
							myDbHelper.esd.updateEmployee(e);
							// Stores the employee's cloud UUID rather than the typed ID, because
							// setupActiveEmployeeTextView reads this key back to find the
							// employee.
							prefEdit.putString("employeeUUID", e.cloudUUID);
							prefEdit.commit();
							setupActiveEmployeeTextView();

							// The flag is a string, and only the exact value "1" triggers the
							// barcode notice.
							if (e.barCodeEnabled.equals("1")) {
								showBarcodeEnabledEmployeeLogin();
							}
						} else {
							// On a failed match, a fresh prompt opens with the error text before
							// this one is dismissed below, so the user can retry any number of
							// times.
							showChangeActiveEmployeeDialog("Incorrect login, please login with your supplied employee id. For more information visit the enterprise website and check the employees section.");
						}

						// Runs on both success and failure, so each prompt closes itself once its
						// entry has been handled.
						sweetAlertDialog.dismissWithAnimation();
					}
				})
				.setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismissWithAnimation();
					}
				})
				.setCustomView(dialogLayout)
				.show();
	}

	private void showNoEmployeesDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_longtext, null);

		TextView messageBody = (TextView) dialogLayout.findViewById(R.id.message);
		messageBody.setText("There are no employees in the database, to create employees check out the employees section on the enterprise website. Then be certain you have synced with the cloud.");

		SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(FenvavelPreferencesActivity.this, SweetAlertDialog.ERROR_TYPE);
		sweetAlertDialog.setTitleText("No Registered Employees")
				.setCustomView(dialogLayout)
				.show();
	}

	/**
	 * Reads the saved UUID, defaulting to an empty string. When no employee matches, the label
	 * keeps whatever text it already had.
	 */
	private void setupActiveEmployeeTextView() {
		String employeeUUID = myPrefs.getString("employeeUUID", "");
		IVTEmployee e = myDbHelper.esd.queryForEmployeeByUUID(employeeUUID);
		if (e != null) {
			String text = "Active Employee: " + e.employeeName;
			textViewActiveEmployee.setText(text);
		}
	}

	/**
	 * Saves the account fields and closes the screen. An empty field leaves the stored
	 * "emailAccount" or "password" value unchanged, and commit runs even when neither field
	 * changed.
	 */
	private void showConfirmDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_text, null);

		TextView messageBody = (TextView) dialogLayout.findViewById(R.id.message);
		messageBody.setText("Would you like to use update your account information? (Inputing wrong information will cause the cloud services to not work.)");

		SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(FenvavelPreferencesActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
		sweetAlertDialog.setTitleText("Update Account Info")
				.setCustomImage(R.drawable.invisiicon72)
				.setConfirmText("Yes")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						if (!accountEmailField.getText().toString().equals("")) {
							prefEdit.putString("emailAccount",  accountEmailField.getText().toString());
						}
						if (!passwordField.getText().toString().equals("")) {
							prefEdit.putString("password", passwordField.getText().toString());
						}
						prefEdit.commit();
						finish();
					}
				})
				.setCancelButton("No", new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.dismissWithAnimation();
					}
				})
				.setCustomView(dialogLayout)
				.show();
	}

	private void showBarcodeEnabledEmployeeLogin() {
		AlertDialog.Builder passwordDialog = new AlertDialog.Builder(this)
				.setTitle("Barcode Unlocked!")
				.setMessage("You can now use barcode to scan equipment with FenvaVel. From the main menu select the barcode option from the drop down. " +
						"In the scan screens press barcode to begin scanning.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do Nothing.
					}
				});

		// Not cancelable, so the notice can only be closed with Ok.
		passwordDialog.setCancelable(false);
		passwordDialog.show();
	}

	/**
	 * Checks the write-storage permission and, if it is missing, either shows an explanation first
	 * or asks the system directly.
	 */
	private boolean requestFilePermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// once the user confirms the dialog.
				showFilePermissionDialog();

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST_FILE);
			}
			// Returns false in both branches, because the user's answer arrives later in
			// onRequestPermissionsResult.
			return false;

		} else {
			return true;
		}
	}

	private void showFilePermissionDialog() {
		AlertDialog.Builder fileDialog = new AlertDialog.Builder(this)
				.setTitle("Invisi-Tag needs permission.")
				.setMessage("Invisi-Tag needs to permission to access device file storage. This is required to back up the app. \n " +
						"Press \"Allow\" to use this feature.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Prompt the user once explanation has been shown
						ActivityCompat.requestPermissions(FenvavelPreferencesActivity.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								MY_PERMISSIONS_REQUEST_FILE);
					}
				});
		// Not cancelable, so the explanation can only end by pressing OK, which starts the system
		// request.
		fileDialog.setCancelable(false);
		fileDialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Both grant and denial end here without action. A granted permission takes effect on
			// the next press of the backup button, through requestFilePermission.
			case MY_PERMISSIONS_REQUEST_FILE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission granted; nothing further to do here.

				} else {

					// Permission denied; nothing further to do here.
				}
				return;
			}
		}
	}
}
