/*
 * Activity that lets an operator confirm which tags of a dispatch list go into a new job. Tags
 * from the open dispatch list start out as to-be-allocated, and each tag read by RFID or barcode
 * is moved to a scanned list, so it stays behind. The allocate button creates a job from the
 * unread tags, writes tag-in-job rows, marks read tags returned, queues the job for sync and opens
 * the job report, and finishing that report closes this screen. A location can be added first: a
 * permission check, then the last known location, then a place picker whose result arrives with
 * request code 100 and creates the job. The warehouse button instead marks every tag of the list
 * returned and releases the pre-dispatch job.
 */
package com.fenvavel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fenvavel.barcode.BarcodeDM77ScannerActivity;
import com.fenvavel.barcode.BarcodeFunctionHelper;
import com.fenvavel.barcode.BarcodeListener;
import com.fenvavel.barcode.BarcodeScanResult;
import com.fenvavel.barcode.BarcodeScanScreenType;
import com.fenvavel.bt.IVTRFIDActivity;
import com.fenvavel.dbo.IVDispatchTag;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTPreDispatchJob;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.ui.JobAllocateAdapter;
import com.fenvavel.util.ReaderType;
import com.fenvavel.util.SharedPreferencesHelper;
import com.fenvavel.util.ToolBox;
import com.sucho.placepicker.AddressData;
import com.sucho.placepicker.MapType;
import com.sucho.placepicker.PlacePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Receives tag reads from the RFID base class through handleRFIDMessage and barcode reads through
 * barcodeRead, once onCreate registers it as the global barcode listener; both feed the same two
 * lists.
 */
public class JobAllocationActivity extends IVTRFIDActivity implements BarcodeListener {
	/**
	 * Request code for the job report; onActivityResult finishes this screen whenever a result
	 * arrives with this code, whatever the result code.
	 */
	static final int SHOW_REPORT_REQUEST = 2;
	IVTEmployee activeEmployee;
	/**
	 * Result codes seen by the caller; these values (2 and 3) are separate from the platform's
	 * RESULT_OK and RESULT_CANCELED, and RESULT_FINISHED stays set only if the warehouse dialog is
	 * confirmed.
	 */
	public static int RESULT_FINISHED = 2;
	public static int RESULT_CANCELED = 3;

	/**
	 * Tags of the dispatch list not read yet; these are the ones written into the new job. A read
	 * tag is removed from here, so the list shrinks as scanning goes on.
	 */
	private ArrayList<IVDispatchTag> dispatchTags;
	/**
	 * Tags read during this session, re-sorted after each addition; on job creation or warehouse
	 * return all of them are marked returned.
	 */
	private ArrayList<IVDispatchTag> scannedTags;
	private JobAllocateAdapter adapter;

	/**
	 * Pre-dispatch job looked up from the first dispatch tag; null when the list is empty or the
	 * lookup finds nothing, and each use checks for null.
	 */
	private IVTPreDispatchJob currentPreDispatchJob;
	String listName;
	String listUUID;
	TextView textViewScanNumber;
	/**
	 * RFID reads are dropped while this is true; the job confirm handler sets it false.
	 */
	private boolean waitingOnConfirm = false;

	private FusedLocationProviderClient fusedLocationClient;
	private static final int MY_PERMISSIONS_REQUEST_LOCATION = 2;
	private static final int REQUEST_PLACE_PICKER = 8230;

	private static final int AUTOCOMPLETE_REQUEST_CODE = 8231;

	/**
	 * Loads the employee whose UUID is stored in the app preferences; when the lookup returns
	 * null, createNewJob leaves the employee fields unset.
	 */
	private void setupActiveEmployee() {
		SharedPreferences shp = this.getSharedPreferences(
				"FenvavelPrefs", Context.MODE_PRIVATE);
		String activeUUID = shp.getString("employeeUUID", "");
		activeEmployee = myDbHelper.esd
				.queryForEmployeeByUUID(activeUUID);
	}

	/**
	 * Asks how to finish allocation: Yes creates the job at once with no address and coordinates
	 * 0,0 and opens its report; Add starts the location flow, which creates the job later from the
	 * picked place; No only closes the dialog. Back or an outside touch can't dismiss it.
	 */
	private void showJobConfirmDialog() {
		SweetAlertDialog dialog = new SweetAlertDialog(this,
				SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setCustomImage(R.drawable.invisiicon72)
				.setTitleText(
						"Would you like to allocate these items or add location?")
				.setConfirmText("Yes")
				.setNeutralText("Add")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sAlert) {
						IVJob newJob = createNewJob("", 0, 0, false);
						Intent intent = new Intent(getApplicationContext(),
								JobReportActivity.class);
						intent.putExtra("_id", newJob.rowId);
						intent.putExtra("filename", "");
						startActivityForResult(intent, SHOW_REPORT_REQUEST);
						adapter.notifyDataSetChanged();
						waitingOnConfirm = false;
						sAlert.dismissWithAnimation();
					}
				})
				.setCancelButton("No",
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sAlert) {
								sAlert.dismissWithAnimation();
							}
						})
				.setNeutralClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sAlert) {
								// If permission is missing, the request or rationale dialog is
								// shown and getLocation runs later from
								// onRequestPermissionsResult; the dialog closes either way.
								if (requestLocationPermission()) {
									getLocation();
								}
								sAlert.dismissWithAnimation();
							}
						});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Confirmation for giving up the allocation: confirming returns every tag of the list, read or
	 * not, to the warehouse and closes the screen with the result set by the warehouse button.
	 */
	private void showReturnToWarehouseDialog() {
		new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setCustomImage(R.drawable.invisiicon72)
				.setTitleText("Return to Warehouse?")
				.setContentText("This will clear the allocation\n"
						+ " list and return you to\n dispatch.")
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sAlert) {

								// The tags already read were moved out of dispatchTags; they
								// return too.
								dispatchTags.addAll(scannedTags);
								try {
									// The file is written before statuses change; a write failure
									// is only logged and the database updates still run.
									ToolBox.outputDispatchListToFile(dispatchTags);
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Mark the dispatch tags as back in the
								// warehouse
								int dispatchSize = dispatchTags.size();
								// One timestamp is shared so the sync and end times of all
								// returned tags match.
								long timeStamp = System.currentTimeMillis();
								for (int n = 0; n < dispatchSize; n++) {
									dispatchTags.get(n).status = IVDispatchTag.STATUS_RETURNED;
									dispatchTags.get(n).syncTimestamp = timeStamp;
									dispatchTags.get(n).endTime = timeStamp;
									myDbHelper.dispatchds
											.updateDispatchTag(dispatchTags.get(n));
								}

								// Setting hasJobBeenAssigned to 0 releases the pre-dispatch job;
								// createNewJob sets it to 2 when a job is made.
								if (currentPreDispatchJob != null) {
									currentPreDispatchJob.hasJobBeenAssigned = 0;
									currentPreDispatchJob.syncTimestamp = System
											.currentTimeMillis();
									// Update the predispatch job.
									myDbHelper.pdjsd
											.updateJob(currentPreDispatchJob);
								}

								finish();
								sAlert.dismissWithAnimation();
							}
						}).setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sAlert) {
								// Nothing was returned, so the result set by the warehouse button is undone.
								setResult(RESULT_CANCELED, new Intent());
								sAlert.dismissWithAnimation();
							}
						}).show();

	}

	@Override
	public void handleRFIDMessage(String epcString, int rssi) {
		// The flag is checked on the calling thread before posting; the list edits run on the UI
		// thread, where the adapter reads the same lists.
		if (!waitingOnConfirm) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int n = 0;
					int dispatchSize = dispatchTags.size();

					// Every entry whose RFID number matches, ignoring case, is moved; after a
					// removal n and dispatchSize are both stepped back so the entry shifted into
					// slot n is not skipped. With matches at 2 and 3, removing 2 shifts the other
					// to 2, n drops to 1 and the increment brings it back to 2. An EPC no longer
					// in the list changes nothing.
					while (n < dispatchSize) {
						if (dispatchTags.get(n).rfidNumber
								.equalsIgnoreCase(epcString)) {
							IVDispatchTag dt = dispatchTags.get(n);
							dispatchTags.remove(n);
							n--;
							dispatchSize--;
							dt.detected = true;
							scannedTags.add(dt);
							// Sorting uses the natural order of IVDispatchTag.
							Collections.sort(scannedTags);
							adapter.notifyDataSetChanged();

							setScannedText();
						}
						n++;
					}
				}
			});
		}
	}

	@Override
	public void deviceConnected() {
		showConnectionSuccessfullDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database helper must be fetched before any query below.
		gs = ((GlobalState) getApplication());
		myDbHelper = gs.getDbHelper();

		// The default result is this class's RESULT_CANCELED (3) until the warehouse button sets
		// RESULT_FINISHED; cancelling its dialog sets RESULT_CANCELED again.
		Intent i = new Intent();
		setResult(RESULT_CANCELED, i);

		// Keep the screen on
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.job_allocate);
		setupReadRangeBar();

		// Get the DISPATCH LIST (each job is given a unique list ID, and the
		// list
		// of attached tags is found in the dispatch table based on this ID)
		listName = getIntent().getExtras().getString("LIST_NAME");
		listUUID = getIntent().getExtras().getString("DISPATCH_ID");

		// Only open tags of the list are loaded; listName from LIST_NAME becomes the job name and
		// must be unique in the JOB table when allocating.
		dispatchTags = myDbHelper.dispatchds
				.queryForOpenDispatchTagsInList(listUUID);

		if (dispatchTags.size() > 0) {
			// Only the first tag's pre-dispatch id is looked up.
			currentPreDispatchJob = myDbHelper.pdjsd.queryForJobByUUID(dispatchTags.get(0).preDispatchJobId);
		}

		scannedTags = new ArrayList<IVDispatchTag>();
		textViewScanNumber = ((TextView) findViewById(R.id.textViewScanNumber));
		// setScannedText can run before the adapter exists because it only reads the two lists and
		// the text view.
		setScannedText();
		adapter = new JobAllocateAdapter(getLayoutInflater(), dispatchTags,
				scannedTags, myDbHelper, readerType);

		ExpandableListView alistView = (ExpandableListView) findViewById(R.id.listView);
		alistView.setAdapter(adapter);
		int groupSize = adapter.getGroupCount();

		// All groups start expanded; the loop is skipped when there are none.
		if (groupSize > 0) {
			for (int i1 = 0; i1 < groupSize; ++i1) {
				alistView.expandGroup(i1);
			}
		}

		Button allocateButton = (Button) findViewById(R.id.button_allocate);
		allocateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int count = 0;
				// Counts entries not flagged detected; read tags are flagged and moved out of this
				// list, so a job needs at least one unread tag.
				for (int n = 0; n < dispatchTags.size(); n++) {
					if (!dispatchTags.get(n).detected)
						count++;
				}
				if (count > 0) {
					// The job name must not already exist in the JOB_NAME column; otherwise an
					// error dialog asks for a new name and no job is made.
					if (myDbHelper.isTableValueUnique("JOB", "JOB_NAME",
							listName)) {
						showJobConfirmDialog();
					} else {
						showJobAllocateDialog("Duplicate job name found!\n Please enter a new job name");
					}
				} else {
					showJobAllocateDialog("No tags to add to job.\n Please allocate tags");
				}
			}
		});

		Button warehouseButton = (Button) findViewById(R.id.button_warehouse);
		warehouseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				// The finished result is set before the dialog so that confirming keeps it; Cancel
				// resets it to RESULT_CANCELED.
				setResult(JobAllocationActivity.RESULT_FINISHED, i);
				showReturnToWarehouseDialog();
			}
		});

		ToolBox.setGroupIndicatorToRight(this, alistView);
		
		setupActiveEmployee();

		// If barcode reader then enable the button
		Button buttonBarcode = (Button) findViewById(R.id.buttonBarcode);
		// Only barcode readers get the scan screen; the current counts are passed as its starting
		// numbers, and reads come back through barcodeRead.
		if (readerType == ReaderType.BARCODE) {
			buttonBarcode.setEnabled(true);
			buttonBarcode.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(JobAllocationActivity.this, BarcodeDM77ScannerActivity.class);
					int totalAllocatedSize = dispatchTags.size();
					int totalUnallocatedSize = scannedTags.size();
					// StartingNumber1 is the count still to allocate and StartingNumber2 the count
					// read, the same order BarcodeScanResult gets in barcodeRead.
					intent.putExtra("StartingNumber1", totalAllocatedSize);
					intent.putExtra("StartingNumber2", totalUnallocatedSize);
					intent.putExtra("ScanScreen", BarcodeScanScreenType.BARCODE_SCAN_SCREEN_TYPE_ALLOCATE.ordinal());
					startActivity(intent);
				}
			});

		} else buttonBarcode.setEnabled(false);
		// Registered here and cleared in onDestroy, so barcode reads reach this screen only while
		// it exists.
		gs.setCurrentBarcodeListener(this);
		
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    gs.setCurrentBarcodeListener(null);
	}
	
	private void showJobAllocateDialog(String error) {
		new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setCustomImage(R.drawable.invisiicon72)
				.setTitleText("Job Allocation")
				.setContentText(error)
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sAlert) {
								sAlert.dismissWithAnimation();
							}
						}).show();

	}

	/**
	 * Shows both list sizes and their sum; Allocated counts tags still in dispatchTags, which go
	 * into the job, and Unallocated counts tags read out. With 10 loaded and 3 read: Total: 10 /
	 * Allocated: 7 / Unallocated: 3.
	 */
	private void setScannedText() {
		int allocated = dispatchTags.size();
		int unallocated = scannedTags.size();
		textViewScanNumber.setText("Total: " + (allocated + unallocated) + " / Allocated: " + allocated + " / Unallocated: " + unallocated);
	}

	/**
	 * Builds and stores the job, links each unread dispatch tag to it, marks read tags returned
	 * and queues the job for sync; the caller opens the report with the returned rowId. Called
	 * with an empty address and 0,0 from the Yes button, or with picker data from
	 * onActivityResult.
	 */
	private IVJob createNewJob(String address, double latitude, double longitude, boolean isManualAddress) {

		long currentSystemTime = System.currentTimeMillis();
		// rowId starts at -1 and is replaced by the id insertJob returns; the same time serves as
		// creation time and as the tag timestamps below.
		IVJob lastJob = new IVJob(-1, listName, currentSystemTime, 0L,
				IVJob.JOB_TYPE_DISPATCH, ToolBox.generateUUID(), currentSystemTime);

		lastJob.dispatchStreetAddress = address;
		lastJob.dispatchLat = latitude;
		lastJob.dispatchLon = longitude;
		lastJob.isManualStreetAddress = isManualAddress;
		lastJob.jobReaderType = readerType;
		
		if (SharedPreferencesHelper.getPastDueRemindersAlwaysOn(this)) {
			lastJob.hasPastDueReminderEnabled = true;
			// 3 × 86,400,000 ms = 259,200,000 ms, so the due date is three days after creation.
			lastJob.dueDateTimestamp = System.currentTimeMillis() + (3 * (1000 * 60 * 60 * 24)); // 3 days
		}
		
		if (activeEmployee != null) {
			lastJob.allocEmployeeName = activeEmployee.employeeName;
			lastJob.allocEmployeeUUID = activeEmployee.cloudUUID;
		}	
		
		// Links both ways: the job records the pre-dispatch UUID, and the pre-dispatch job gets
		// the new job's UUID and state 2.
		if (currentPreDispatchJob != null) {
			lastJob.preDispatchJobId = currentPreDispatchJob.cloudUUID;
			currentPreDispatchJob.hasJobBeenAssigned = 2;
			currentPreDispatchJob.syncTimestamp = System.currentTimeMillis();
			currentPreDispatchJob.jobUUID = lastJob.cloudUUID;
			myDbHelper.pdjsd.updateJob(currentPreDispatchJob); // Update the predispatch job.
		}
		
		// Insertion must come before the tag loop, since each tag-in-job row stores this rowId.
		lastJob.rowId = myDbHelper.jobsd.insertJob(lastJob); // reset the ID to actual ID

		ArrayList<IVTagInJob> tagsInJob = new ArrayList<IVTagInJob>();

		int tagsSize = dispatchTags.size();
		// Insert all dispatch tags into the job tags table as new job tags
		// straight away
		for (int n = 0; n < tagsSize; n++) {
			IVDispatchTag dispatchTag = dispatchTags.get(n);
			// Entries flagged detected are skipped; only unread ones become tag-in-job rows and
			// are marked allocated.
			if (!dispatchTag.detected) {
				// getTagObject is called twice, once for the tag's row id and once for its cloud
				// UUID.
				IVTagInJob tij = new IVTagInJob(ToolBox.generateUUID(), currentSystemTime, dispatchTag.getTagObject(myDbHelper).rowId, lastJob.rowId, currentSystemTime, 0L, dispatchTag.getTagObject(myDbHelper).cloudUUID, lastJob.cloudUUID);

				tagsInJob.add(tij);

				myDbHelper.tijsd.insertTagInJob(tij);
	
				dispatchTag.status = IVDispatchTag.STATUS_ALLOCATED;		
				dispatchTag.syncTimestamp = currentSystemTime;
				dispatchTag.endTime = currentSystemTime;

				myDbHelper.dispatchds.updateDispatchTag(dispatchTag);
			}
		}

		// Mark the scanned tags as returned to the warehouse
		tagsSize = scannedTags.size();
		for (int n = 0; n < tagsSize; n++) {
			scannedTags.get(n).status = IVDispatchTag.STATUS_RETURNED;
			scannedTags.get(n).syncTimestamp = currentSystemTime;
			scannedTags.get(n).endTime = currentSystemTime;
			myDbHelper.dispatchds.updateDispatchTag(scannedTags.get(n));
		}
		// Sync starts right after queuing, once all local writes are done.
		gs.getHybridJobSyncer().addJobToQueue(lastJob);
		gs.getHybridJobSyncer().startSync();
		return lastJob;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the job report closes this screen, returning the user to the caller
		// after viewing the new job.
		if (requestCode == SHOW_REPORT_REQUEST) {
			finish();
		} else if(requestCode == 100) {
			if(resultCode == Activity.RESULT_OK) {
				if(data != null) {
					AddressData addressData = data
							.getParcelableExtra("ADDRESS_INTENT");
					// Uses the first address line of the picker result as the job's street address.
					IVJob newJob = createNewJob(addressData.getAddressList().get(0).getAddressLine(0),addressData.getLatitude(), addressData.getLongitude(), false);
					Intent intent = new Intent(getApplicationContext(),JobReportActivity.class);
					intent.putExtra("_id", newJob.rowId);
					intent.putExtra("filename", "");
					startActivityForResult(intent, SHOW_REPORT_REQUEST);
				}
			}
		}
	}

	/**
	 * Moves the dispatch tag whose barcode matches, ignoring case, into the read list and returns
	 * text and counts for the scan screen; returns null when no unread tag matches, including a
	 * repeat scan of a tag already moved.
	 */
	@Override
	public BarcodeScanResult barcodeRead(String barcodeValue) {
		int tagsSize = dispatchTags.size();
		BarcodeScanResult scanResult = null;
		int j = -1;
		// The loop doesn't stop at a match, so if several tags share a barcode the last index wins
		// and only that one moves per scan.
		for (int n = 0; n < tagsSize; n++) {
			if (dispatchTags.get(n).getTagObject(myDbHelper).barcode.equalsIgnoreCase(barcodeValue)) {
				j = n;
			}
		}
		if (j != -1 && j < dispatchTags.size()) {
			IVDispatchTag it = dispatchTags.get(j);
			dispatchTags.remove(j);
			it.detected = true;
			BarcodeFunctionHelper.playBarcodeScannedSound(JobAllocationActivity.this);
			scannedTags.add(it);
			Collections.sort(scannedTags);
			String barcodeString = "Tag Scanned: " + it.getTagObject(myDbHelper).name + "\nBarcode Scanned: " + it.getTagObject(myDbHelper).barcode;
			// Counts are taken after the move: 7 unread and 3 read becomes 6 and 4.
			scanResult = new BarcodeScanResult(barcodeString, dispatchTags.size(), scannedTags.size());

			adapter.notifyDataSetChanged();
			setScannedText();
		}
		return scanResult;
	}
	
	private void showLocationPermissionsDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setTitle("Invisi-Tag needs permission.")
				.setMessage("Invisi-Tag needs to permission to access device location. This is required to add a location to your jobs. \n"
						+ " Press \"Allow\" to use this feature.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						ActivityCompat.requestPermissions(JobAllocationActivity.this,
								new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
								MY_PERMISSIONS_REQUEST_LOCATION);
					}
				});
		alertBuilder.setCancelable(false);
		alertBuilder.show();
	}
	
	/**
	 * Returns true only when fine location is already granted; otherwise it starts a request,
	 * explaining first if the platform asks for a rationale, and returns false so the caller waits
	 * for onRequestPermissionsResult.
	 */
	private boolean requestLocationPermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showLocationPermissionsDialog();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
						MY_PERMISSIONS_REQUEST_LOCATION);
				// The callback method gets the result of the request.
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			// Only the location request is handled; a granted first result continues straight into
			// getLocation, and a denial or empty result does nothing.
			case MY_PERMISSIONS_REQUEST_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					getLocation();

				}
				return;
			}
		}
	}

	/**
	 * Opens the place picker with request code 100; every call in this class follows a granted
	 * permission check.
	 */
	@SuppressLint("MissingPermission")
	public void getLocation() {

		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		fusedLocationClient.getLastLocation()
				.addOnSuccessListener(this, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						// getLastLocation can yield null, for example with no recent fix; the
						// picker still opens, only without initial coordinates.
						if (location != null) {
							Intent intent = new PlacePicker.IntentBuilder()
									.setLatLong(location.getLatitude(), location.getLongitude())  // Initial Latitude and Longitude the Map will load into
									.showLatLong(true)  // Show Coordinates in the Activity
									.setMarkerImageImageColor(R.color.colorPrimary)
									.setMapType(MapType.NORMAL)
									.setPlaceSearchBar(true, "GOOGLE_API_KEY")
									.disableMarkerAnimation(true)
									.build(JobAllocationActivity.this);

							startActivityForResult(intent,100);

						} else {
							Intent intent = new PlacePicker.IntentBuilder()
									.showLatLong(true)  // Show Coordinates in the Activity
									.setMarkerImageImageColor(R.color.colorPrimary)
									.setMapType(MapType.NORMAL)
									.setPlaceSearchBar(true, "GOOGLE_API_KEY")
									.disableMarkerAnimation(true)
									.build(JobAllocationActivity.this);

							startActivityForResult(intent,100);
						}
					}
				});
	}

	private void showLocationErrorDialog() {
		new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setCustomImage(R.drawable.invisiicon72)
				.setTitleText("Select Location")
				.setContentText("There was a problem connecting to google maps. Please make sure you are signed in to the Google Play Store")
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sAlert) {
								sAlert.dismissWithAnimation();
							}
						}).show();

	}
}
