/*
 * Main menu screen that sends the job, reports, setup, info and preferences buttons to other
 * screens, picking some targets from the stored app type, and fills the action bar with a list for
 * choosing the reader. On create it asks for the Bluetooth scan and connect permissions. Once both
 * are granted, or a denial can no longer be re-prompted, setupReaderSelectSpinner lists paired
 * devices whose name contains "IVT" and preselects the stored reader. onNavigationItemSelected
 * maps a chosen position back onto that same layout, so both rely on pairedBluetoothDeviceList and
 * barcodeEnabled staying in step. onResume and onPause tell GlobalState whether a sync may run,
 * and onResume starts a pending background sync.
 */
package com.fenvavel.menu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.ActivityLocationJobSelection;
import com.fenvavel.ActivityPairNewDevice;
import com.fenvavel.ActivitySettings;
import com.fenvavel.GlobalState;
import com.fenvavel.JobSelection;
import com.fenvavel.R;
import com.fenvavel.barcode.BarcodeFunctionHelper;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.sync.SyncCompletionHandler;
import com.fenvavel.sync.SyncTask;
import com.fenvavel.sync.SyncType;
import com.fenvavel.sync.SyncWorker;
import com.fenvavel.ui.ReaderSpinnerAdapter;
import com.fenvavel.util.ReaderType;
import com.fenvavel.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Set;

/**
 * Missing-permission lint is silenced for the whole class; the bonded-device query in
 * setupReaderSelectSpinner runs only after hasPermissions reports both entries of PERMISSIONS
 * granted.
 */
@SuppressLint("MissingPermission")
public class FenvavelMenu extends AppCompatActivity implements ActionBar.OnNavigationListener, SyncCompletionHandler
{
    /**
     * The setup screen opens only when the typed text equals this exactly; the comparison is case-
     * and whitespace-sensitive.
     */
    private final String PASSWORD = "8230";
	
	protected DataBaseHelper myDbHelper;
    GlobalState gs;
    
    LinearLayout jobButton;
    LinearLayout setupButton;
    LinearLayout reportsButton;
    LinearLayout syncButton;
    ImageButton infoButton;
    ImageButton preferencesButton;
	
	protected SyncTask sd;
	
	/**
	 * Request code passed when ActivityPairNewDevice is started for a result.
	 */
	public static final int RESULT_ACTIVITY_NEW_DEVICE = 12345;
	
	/**
	 * Set in setupReaderSelectSpinner only while the permissions are held: true when a default
	 * adapter exists and is switched on. It gates the pairing entry in onNavigationItemSelected
	 * and stays false if permissions were never granted.
	 */
	boolean bluetoothEnabled;

	/**
	 * Barcode state captured at the last spinner build; onResume compares it with a fresh value to
	 * decide whether to rebuild.
	 */
	boolean barcodeEnabled;
	
	/**
	 * Paired devices whose names contain "IVT", in bonded-set order; their indices are the first
	 * spinner positions. It stays null until the spinner is first built, which onResume checks
	 * before comparing barcode state.
	 */
	private ArrayList<BluetoothDevice> pairedBluetoothDeviceList;
	
	/**
	 * True between onResume and onPause.
	 */
	protected boolean screenIsShowing;
	
	private ActivityResultLauncher<String[]> multiplePermissionLauncher;
	private ActivityResultContracts.RequestMultiplePermissions multiplePermissionsContract;
	/**
	 * Both permissions are checked and requested together; the launcher callback reads indices 0
	 * and 1 for its rationale checks.
	 */
	final String[] PERMISSIONS = {
			Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT
	};

	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 5;
	private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_SCAN = 6;
	private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT = 7;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_ivt_layout);
		// The toolbar must become the support action bar here, before setupReaderSelectSpinner
		// fetches it with getSupportActionBar.
		setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));

		gs = ((GlobalState)getApplication());
		// The database helper is shared through the GlobalState application object rather than
		// created per screen.
		myDbHelper = gs.getDbHelper();

        jobButton = (LinearLayout) findViewById(R.id.jobsButton);
		jobButton.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					
					// App types 2 and 4 open JobSelection, 5 opens ActivityLocationJobSelection,
					// and any other value opens JobPickupFixedJobList.
					int type = SharedPreferencesHelper.getAppType(FenvavelMenu.this);
					
					if(type == 2 || type == 4)
					{
						Intent myIntent = new Intent(v.getContext(), JobSelection.class);
						startActivity(myIntent);
					}
					else if(type == 5)
					{
						Intent i = new Intent(v.getContext(), ActivityLocationJobSelection.class);
						startActivity(i);
					}
					else
					{
						Intent myIntent = new Intent(v.getContext(), JobPickupFixedJobList.class);
						startActivity(myIntent);
					}
				}
			});

		reportsButton = (LinearLayout) findViewById(R.id.reportsButton);
		reportsButton.setOnClickListener(new View.OnClickListener()
		{
				
				public void onClick(View view)
				{
			
					// App types 1 and 3 go straight to the fixed-job report list; every other type
					// gets the JobViewMenu submenu.
					if(SharedPreferencesHelper.getAppType(FenvavelMenu.this) == 1 || SharedPreferencesHelper.getAppType(FenvavelMenu.this) == 3)
					{
						Intent i = new Intent(view.getContext(), JobViewFixedJobList.class);
						startActivity(i);
					}
					else
					{
						Intent myIntent = new Intent(view.getContext(), JobViewMenu.class);
						startActivity(myIntent);    			
					}
				}
			});
		
		setupButton = (LinearLayout) findViewById(R.id.setupButton);
		setupButton.setOnClickListener(new View.OnClickListener() {
			
			// Forces the soft keyboard open so the user can type into the password field at once;
			// both dialog buttons hide it again.
			public void onClick(View v) {
				
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
					// pop up dialog with simple message. so user knows what is going on
					showSetupPasswordDialog("");
			}
		});
		
		syncButton = (LinearLayout) findViewById(R.id.syncButton);
		int type = SharedPreferencesHelper.getAppType(this);
		// Sync works only for app types 3, 4 and 5; for the rest the button is disabled and its
		// label stays visible.
		if((type == 4) || (type == 3) || (type == 5))
		{
				syncButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each tap builds a new SyncTask with this activity as its completion handler,
					// and login() begins the sync.
					SyncTask sync = new SyncTask(FenvavelMenu.this, myDbHelper,
							SyncType.NORMAL, FenvavelMenu.this);
					sync.login();
				}

			});
			
			TextView syncText = (TextView) findViewById(R.id.textView1);
			// The label is hidden but still takes its space in the layout.
			syncText.setVisibility(View.INVISIBLE);	
		}else{
			syncButton.setEnabled(false);
		}
		
		infoButton = (ImageButton) findViewById(R.id.buttonInfo);
		infoButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				Intent myIntent = new Intent(v.getContext(), ActivityInfoMenu.class);
				startActivity(myIntent);
			}
		});
		
		preferencesButton = (ImageButton) findViewById(R.id.buttonPreferences);
		preferencesButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				Intent myIntent = new Intent(v.getContext(), ActivitySettings.class);
				startActivity(myIntent);
			}
		});

		// The launcher has to be registered during onCreate; AndroidX throws IllegalStateException
		// if registration happens after the activity has started.
		multiplePermissionLauncher = registerForActivityResult(
				multiplePermissionsContract = new ActivityResultContracts.RequestMultiplePermissions(),
				isGranted -> {

			// isGranted maps each requested permission to whether it was granted.
			Log.d("PERMISSIONS", "Launcher result: " + isGranted.toString());
			// A denial relaunches the request while the system would still show it. Once a
			// permission is denied for good, the reader spinner is set up without the readers.
			if (isGranted.containsValue(false)
					&& (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[0])
					|| ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[1]))) {
				Log.d("PERMISSIONS", "At least one of the permissions was not granted, launching again...");
				multiplePermissionLauncher.launch(PERMISSIONS);
			} else {
				setupReaderSelectSpinner();
			}
		});

		// The spinner is built either here, when both permissions are already held, or later from
		// the launcher callback.
		askPermissions(multiplePermissionLauncher);



    }

	/**
	 * Shows a password dialog with message above the field. A correct entry opens Setup. A wrong
	 * one clears the field and reopens this dialog with an error message. Either way the current
	 * dialog is then dismissed.
	 */
	private void showSetupPasswordDialog(String message)
	{
		// Inflated with no parent because the dialog takes the view through setCustomView.
		View passwordDialogView = getLayoutInflater().inflate(R.layout.password_message, null);
		TextView messageView = (TextView) passwordDialogView.findViewById(R.id.message);
		final EditText passwordField = (EditText) passwordDialogView.findViewById(R.id.password_field);
		passwordField.setHint("Password");

		messageView.setText(message);

		SweetAlertDialog dlg = new SweetAlertDialog(FenvavelMenu.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);

		dlg.setTitleText("Enter Password")
				.setCustomImage(R.drawable.invisiicon72)
				.setConfirmText("Ok!")
				.setCancelText("Cancel")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					public void onClick(SweetAlertDialog sDialog) {
						((InputMethodManager) FenvavelMenu.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

						if (passwordField.getText() != null && passwordField.getText().toString().equals(PASSWORD))
						{
							Intent dialogIntent = new Intent(passwordDialogView.getContext(), Setup.class);
							startActivity(dialogIntent);
						}
						else
						{
							passwordField.setText("");
							showSetupPasswordDialog("ERROR: Invalid password");
						}

						// This runs after any retry dialog has been shown, so on a wrong password
						// the old dialog closes while the new one is already up.
						sDialog.dismissWithAnimation();
					}
				}).setCancelButton("Cancel",
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismissWithAnimation();
								((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
							}
						})
				.setCustomView(passwordDialogView)
				.show();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Together with onResume, this keeps GlobalState's syncable flag true only while this
    	// screen is in the foreground.
    	screenIsShowing = false;
    	gs.setCurrentlySyncable(false);
    	
    }
    @Override
    protected void onResume()
    {
    	super.onResume();
    	screenIsShowing = true;
        String intentAction = getIntent().getAction();
        gs.setCurrentlySyncable(true);
        
        // A pending sync, or a launch with the auto-sync action, clears the pending flag and
        // starts the background sync here.
        if(gs.isSyncPending() || (intentAction != null && intentAction.equals("ACTION_AUTO_SYNC")))
        {	
        	gs.setSyncPending(false);
        	// A one-off WorkManager request, so SyncWorker runs in the background and is not tied
        	// to this activity's lifecycle.
        	WorkManager.getInstance(getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).build());
        }

        // An employee login in Settings may have changed whether the barcode entry is offered.
        if(pairedBluetoothDeviceList != null && barcodeEnabled != BarcodeFunctionHelper.barcodeEnabled(this, myDbHelper))
        {
        	setupReaderSelectSpinner();
        }
        
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// sd is only set from outside this file's shown paths; the null check covers the case
		// where no sync dialog exists.
		if(sd != null)
			sd.dismissProgressDialog();
	}
    
    /**
     * The callback is registered only by setupReaderSelectSpinner after it fills
     * pairedBluetoothDeviceList, so the list is non-null here. Example: with two devices and
     * barcode enabled, positions 0 and 1 are readers, 2 is barcode and 3 is pairing; with barcode
     * disabled, 2 is pairing. Returning true marks the selection handled.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long itemId)
    {
    	// Positions below the device count are paired readers. The next is the barcode entry while
    	// barcode is enabled; the last opens pairing only while bluetoothEnabled is set.
    	if(position < pairedBluetoothDeviceList.size()  ) //reader selected
    	{
	    	SharedPreferencesHelper.setReaderType(ReaderType.BLUETOOTH, this);
	    	// The device address is stored so that setupReaderSelectSpinner can match it and
	    	// preselect the same reader next time.
	    	SharedPreferencesHelper.setBluetoothReaderId(pairedBluetoothDeviceList.get(position).getAddress(), this);
    	}
    	else if(barcodeEnabled && position == pairedBluetoothDeviceList.size())
    	{
    		SharedPreferencesHelper.setReaderType(ReaderType.BARCODE, this);
    	}
    	else //button
    	{
    		if(bluetoothEnabled)
        	{
	    		Intent refreshIntent = new Intent(this, ActivityPairNewDevice.class);
	        	startActivityForResult(refreshIntent, RESULT_ACTIVITY_NEW_DEVICE);
        	}
    	}
   
    	return true;
    }
	
    /**
     * Rebuilds the reader list in the action bar from the current permission, Bluetooth and
     * barcode state, then selects the entry matching the stored reader type. It is called from the
     * permission flow and again from onResume when barcode availability changes.
     */
    private void setupReaderSelectSpinner()
    {
    	final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}
    	// A fresh list on each call, so indices match the adapter built below; it stays empty when
    	// permissions are missing.
    	pairedBluetoothDeviceList = new ArrayList<BluetoothDevice>();
		if (hasPermissions(PERMISSIONS))
		{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			bluetoothEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
			if (mBluetoothAdapter != null)
			{
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				for (BluetoothDevice device : pairedDevices)
				{
					// Devices with a null name are skipped; the match is a case-sensitive
					// substring test.
					if (device.getName() != null && device.getName().contains("IVT"))
					{
						pairedBluetoothDeviceList.add(device);
					}
				}

        	}
        }
		// Captured before the adapter is built, so the adapter and onNavigationItemSelected agree
		// on whether the barcode entry exists.
		barcodeEnabled = BarcodeFunctionHelper.barcodeEnabled(this, myDbHelper);
		actionBar.setListNavigationCallbacks(new ReaderSpinnerAdapter(this, pairedBluetoothDeviceList, bluetoothEnabled, barcodeEnabled, getLayoutInflater()), this);
		ReaderType readerType = SharedPreferencesHelper.getReaderType(this, myDbHelper);
		String btId = SharedPreferencesHelper.getBluetoothReaderId(this);
		int position = 0;
		// Position stays 0 (the first reader, or the extra entry when there are none) unless a
		// stored Bluetooth address matches a paired device or the barcode scanner is stored. If
		// several match, the last one wins.
		if(readerType == ReaderType.BLUETOOTH && !btId.equals(""))
		{

			for (int i = 0; i < pairedBluetoothDeviceList.size(); i++)
			{
				if (pairedBluetoothDeviceList.get(i).getAddress().equals(btId))
				{
					position = i;
				}
			}
		}
		else if(readerType == ReaderType.BARCODE)
		{
			// The barcode entry sits right after the devices; with two devices it is position 2,
			// the same index onNavigationItemSelected maps to BARCODE.
			position = pairedBluetoothDeviceList.size();
		}

		actionBar.setSelectedNavigationItem(position);
    }
	
	@Override
	public void onSyncComplete()
	{
		
	}
	
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) 
	 {  
	 	super.onActivityResult(requestCode, resultCode, data);
	 }

	/**
	 * Launches one request for every entry in PERMISSIONS if any is missing; the callback then
	 * builds the spinner. Otherwise it builds the spinner straight away.
	 */
	private void askPermissions(ActivityResultLauncher<String[]> multiplePermissionLauncher) {
		if (!hasPermissions(PERMISSIONS)) {
			Log.d("PERMISSIONS", "Launching multiple contract permission launcher for ALL required permissions");
			multiplePermissionLauncher.launch(PERMISSIONS);
		} else {
			Log.d("PERMISSIONS", "All permissions are already granted");
			setupReaderSelectSpinner();
		}
	}

	/**
	 * Returns false for a null array and true for an empty one, and stops at the first permission
	 * not granted.
	 */
	private boolean hasPermissions(String[] permissions)
	{
		if (permissions != null)
		{
			for (String permission : permissions)
			{
				if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				{
					Log.d("PERMISSIONS", "Permission is not granted: " + permission);
					return false;
				}
				Log.d("PERMISSIONS", "Permission already granted: " + permission);
			}

			return true;
		}

		return false;
	}
}
