/*
 * Runs an inventory check of one location: every tag whose latest location is this location starts
 * in the red list, and an RFID read, a barcode scan or a confirmed manual tap moves the matching
 * tag to the green list. RFID reads that match no red tag go to the yellow list (known tags of
 * other locations) or the unassigned list (RFIDs with no tag row). When red empties, or the user
 * ends the job early, a dialog leads to createJobInstanceReport, which stores a job instance with
 * one row per red, green and yellow tag. moveToReportView then opens the report for that instance
 * and finishes this screen. The four lists feed the expandable list adapter, so every move is
 * followed by notifyDataSetChanged, and scannedTags tracks the green count for the counter text
 * and the leave prompt.
 */
package com.fenvavel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.barcode.BarcodeDM77ScannerActivity;
import com.fenvavel.barcode.BarcodeListener;
import com.fenvavel.barcode.BarcodeScanResult;
import com.fenvavel.barcode.BarcodeScanScreenType;
import com.fenvavel.bt.IVTRFIDLocationActivity;
import com.fenvavel.dbo.IVGroup;
import com.fenvavel.dbo.IVJobInstance;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJobInstance;
import com.fenvavel.dialog.LeaveDialogHelper;
import com.fenvavel.ui.ExpandableListViewAlertDialog;
import com.fenvavel.ui.FixedTagJobGroupAdapter;
import com.fenvavel.ui.TransferInventoryExpandableListViewAdapter;
import com.fenvavel.util.ToolBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Overrides the RFID reader callbacks of its base activity and, as a BarcodeListener registered in
 * onCreate, receives barcode scans through barcodeRead.
 */
public class ActivityLocationInventory extends IVTRFIDLocationActivity implements BarcodeListener{
	/**
	 * Tags of this location not yet found; adapter group 0 shows them, and showManualScanDialog
	 * relies on that group keeping this list's order.
	 */
	private ArrayList<IVTag> redTags;
	/**
	 * Tags of this location that were found; its size is copied into scannedTags after every move.
	 */
	private ArrayList<IVTag> greenTags;
	/**
	 * Known tags read here whose latest location is another one; they are written to the report as
	 * extra tags.
	 */
	private ArrayList<IVTag> yellowTags;
	/**
	 * RFIDs with no tag row, built in memory; createJobInstanceReport loops only over red, green
	 * and yellow, so these get no report rows.
	 */
	private ArrayList<IVTag> unassignedTags;

	/**
	 * Number of tags at the location when onCreate ran; nothing changes it afterwards.
	 */
	private int totalTags = 0;
	private int scannedTags = 0;
	
	private IVTLocation selectedLocation;
	private TextView scannedNumberText;
	private TransferInventoryExpandableListViewAdapter adapter;
	private ExpandableListView expandableListView;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_FILE = 1;
    
    /**
     * Set only by createJobInstanceReport; moveToReportView reads its cloudUUID, so the report
     * must be created before moving.
     */
    private IVJobInstance createdJobInstance;
    private ArrayList<BluetoothDevice> pairedBluetoothDeviceList;
    RecyclerView.LayoutManager layoutManager;
    
    /**
     * Set just before the barcode scanner is launched so onResume knows to check for a finished
     * job on return.
     */
    private boolean isBarcoding = false;
	
	/**
	 * Request code compared in onActivityResult; a result with it finishes this activity.
	 */
	private static int SHOW_REPORT = 10;

	ExpandableListView listView;

	IVTEmployee activeEmployee;
	
	/**
	 * Reads the stored employee UUID, with an empty string when none is saved; the query may leave
	 * activeEmployee null, which the manual scan checks and the report code guard against.
	 */
	private void setupActiveEmployee() {
		SharedPreferences sharedPref = getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE);
		String uuid = sharedPref.getString("employeeUUID", "");

		this.activeEmployee = this.myDbHelper.esd.queryForEmployeeByUUID(uuid);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_location_inventory);

		this.expandableListView = (ExpandableListView)findViewById(R.id.listView);
		expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});
	    /*
	     * At start, prepare bar for bar user selections
	     */
	    this.setupReadRangeBar();
	    
		// The database helper must be fetched before the location and tag queries below.
		this.gs = (GlobalState) getApplication();
		this.myDbHelper = this.gs.getDbHelper();
			
		Intent i = getIntent();
        Bundle bun = i.getExtras();
        // The starting intent must carry extras holding the location's row id under "_id".
        long id = bun.getLong("_id");

		this.selectedLocation = myDbHelper.dataSourceLocation.queryById(id);
		this.scannedNumberText = (TextView)findViewById(R.id.textViewTransferInfo);

		this.totalTags = 0;
		this.scannedTags = 0;

		this.redTags = new ArrayList<IVTag>();
		this.greenTags = new ArrayList<IVTag>();
		this.yellowTags = new ArrayList<IVTag>();
		this.unassignedTags = new ArrayList<IVTag>();

		ArrayList<IVTag> allTags = myDbHelper.tagsd.queryForAllTags();

		// A tag is red when its latest location UUID equals the location's cloudUUID; tags with a
		// null location are skipped. With 5 tags of which 3 sit here, red holds 3 and the counter
		// reads "Scanned: 0 / 3".
		for(int i1 = 0; i1 < allTags.size(); i1++) {
			IVTag t = allTags.get(i1);
			if(t.latestLocationUUID != null) {
				if(t.latestLocationUUID.equals(this.selectedLocation.cloudUUID)) {
					redTags.add(t);
					totalTags++;
				}
			}
		}
		
		this.setScannedText();

		// Every later change to these lists is followed by notifyDataSetChanged so the list
		// redraws.
		adapter = new TransferInventoryExpandableListViewAdapter(redTags, greenTags, yellowTags, unassignedTags, this);

		layoutManager = new LinearLayoutManager(this);


		expandableListView.setAdapter(adapter);
		int groupCount = adapter.getGroupCount();

		// Expands every group so red, green and the other lists are visible without tapping.
		if(groupCount > 0) {
			for(int i2 = 0; i2 < groupCount; i2++) {
				expandableListView.expandGroup(i2);
			}
		}

        // Ends the job now: with yellow tags the extra-tags dialog is shown with jobComplete
        // false; otherwise the force-end dialog records the job as not complete.
        final Button btnSync = (Button) findViewById(R.id.button_pickup);
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				boolean jobEndHasYellows = jobEndHasYellows();
				if(jobEndHasYellows) {
					showPostJobYellowDialog(false);
				}else {
					showHalfJobCompleteDialog();
				}
            }
        });
        
        final Button btnCancel = (Button) findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
		
		ToolBox.setGroupIndicatorToRight(this, expandableListView);
		// Before layout the list width is usually 0, so onWindowFocusChanged sets these bounds
		// again once the width is measured.
		int indicatorWidth = getResources().getDrawable(R.drawable.ic_down).getMinimumWidth();
		expandableListView.setIndicatorBoundsRelative(expandableListView.getWidth() - indicatorWidth,
							expandableListView.getWidth());
		
		final Button buttonBarcode = (Button) findViewById(R.id.buttonBarcode);
		buttonBarcode.setEnabled(true);
		buttonBarcode.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	// Marks that a barcode session is running; scans arrive through barcodeRead, and
		    	// onResume checks for completion when the scanner closes.
		    	isBarcoding = true;
		    	Intent intent = new Intent(ActivityLocationInventory.this, BarcodeDM77ScannerActivity.class);
		    	
		    	/*
		    	 * Provide information to intent about where scan occurred.
		    	 * This will be kept and used in the report to distinguish
		    	 * scan types.
		    	 */
		    	intent.putExtra("ScanScreen", BarcodeScanScreenType.BARCODE_SCAN_SCREEN_TYPE_LOCATION.ordinal());
		    	startActivity(intent);
		    }
		});
		
		final Button buttonManual = (Button) findViewById(R.id.buttonManual);
		buttonManual.setEnabled(true);
		buttonManual.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	SweetAlertDialog alertDialog;
		    	
		    	// This button only explains manual scanning; the actual manual scan happens by
		    	// tapping a red tag, and manualScanEnabled must equal 1. In both branches the
		    	// confirm button only dismisses the dialog.
		    	if(activeEmployee != null && activeEmployee.manualScanEnabled == 1) {
		    		alertDialog = new SweetAlertDialog( ActivityLocationInventory.this, SweetAlertDialog.NORMAL_TYPE)
			                .setTitleText("Manual Scan Tag")
			                .setContentText("Press on a tag to manually scan.")
			                .setConfirmButton("Scan", new SweetAlertDialog.OnSweetClickListener() {
			                    @Override
			                    public void onClick(SweetAlertDialog sDialog) {
			                    	sDialog.dismissWithAnimation();
			                    }
			                });
		    	}
		    	else {
		    		alertDialog = new SweetAlertDialog( ActivityLocationInventory.this, SweetAlertDialog.NORMAL_TYPE)
			                .setTitleText("Manual Scan Tag")
			                .setContentText("Cannot manually scan tag. Please contact your admin and turn it on through the enterprise website.")
			                .setConfirmButton("Scan", new SweetAlertDialog.OnSweetClickListener() {
			                    @Override
			                    public void onClick(SweetAlertDialog sDialog) {
			                    	sDialog.dismissWithAnimation();
			                    }
			                });
		    	}
		    	
		    	alertDialog.show();
		    }
		});

		this.isBarcoding = false;
		// Registers this activity as the current barcode listener so barcodeRead receives the
		// scanner's results.
		this.gs.setCurrentBarcodeListener(this);
		
		setupActiveEmployee();
		
		// Uses the same view id as expandableListView, so this child-click listener is set on the
		// one tag list.
		listView = (ExpandableListView) findViewById(R.id.listView);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, final int childPosition, long id) {
            	// groupPosition 0 holds the red (not yet scanned) tags
            	
            	if(groupPosition == 0) {
            		showManualScanDialog(childPosition);
            	}
            	
            	// Returns true for every group, so taps on green, yellow or unassigned rows are
            	// consumed and do nothing.
            	return true;
            }
        });
        
        // Opens the Bluetooth reader connection; deviceConnected shows the success dialog when the
        // base class reports the connection.
        super.connectToBtReader(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// barcodeRead moves tags but shows no completion dialog, so the check is made here after
		// the scanner returns. The flag is then cleared so an ordinary resume does not repeat it.
		if(this.isBarcoding) {
			boolean jobComplete = jobComplete();
			
			if(jobComplete) {		
				boolean jobEndHasYellows = this.jobEndHasYellows();
				
				if(jobEndHasYellows) {
					showPostJobYellowDialog(true);
				}
				else {
					showJobScanCompleteDialog();
				}
			}
			this.isBarcoding = false;
		}
	}
	
	@Override
	public void handleRFIDMessage(String data, int rssi) {
		boolean found = false;
		
		// Only the first red tag with the same RFID number moves. The loop breaks right after
		// remove, so the shifted indexes are never used. Example: red [A,B,C], a read of B leaves
		// red [A,C], green gets B, and the counter goes from 0 to 1.
		for(int i = 0; i < redTags.size(); i++) {
			IVTag t = redTags.get(i);
			if(t.rfidNumber.equals(data)) {
				found = true;
				t.detected = true;
				redTags.remove(i);
				greenTags.add(t);
				
				scannedTags = greenTags.size();
				setScannedText();
				
				adapter.notifyDataSetChanged();
				
				// Completion is checked after each successful read; the last red tag triggers
				// either the extra-tags dialog or the all-found dialog, both recording the job as
				// complete.
				boolean jobComplete = jobComplete();
				if(jobComplete) {
					
					boolean jobEndHasYellows = jobEndHasYellows();
					
					if(jobEndHasYellows) {
						showPostJobYellowDialog(true);
					}else {
						showJobScanCompleteDialog();
					}
				}
				break;
			}
		}

		// A read that matches no red tag is sorted by the database: a known tag is an extra
		// (yellow) tag belonging elsewhere, and an RFID with no tag row becomes an unassigned tag
		// built from the raw read. A tag of this location is already green (scanned by barcode or
		// by hand) and stays there.
		if(found == false) {
			IVTag t = myDbHelper.tagsd.queryForTagByRFID(data);
			if(t == null) {
				t = new IVTag(-1L, data, data, "", 0L);
				t.detected = true;
				unassignedTags.add(t);
			}
			else if(!this.selectedLocation.cloudUUID.equals(t.latestLocationUUID)) {
				yellowTags.add(t);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void deviceConnected() {
		this.showConnectionSuccessfullDialog();
	}

	/**
	 * Inserts the job instance first so it has a row id and cloudUUID, then inserts one tag row
	 * per red, green and yellow tag, each carrying that cloudUUID to link it to the job. Red rows
	 * keep the tag's own detected flag and green rows carry the true set when they moved.
	 */
	public void createJobInstanceReport(boolean jobComplete) {

		// Creation time and the time passed after the location name are each read separately from
		// the clock, so they can differ by a few milliseconds.
		this.createdJobInstance = new IVJobInstance(-1L, ToolBox.generateUUID(), System.currentTimeMillis(), this.selectedLocation.locationName, System.currentTimeMillis(),
								jobComplete, this.selectedLocation.cloudUUID);
		
		// Without an active employee the job keeps whatever employee fields the constructor
		// leaves.
		if(activeEmployee != null) {
			this.createdJobInstance.employeeName = activeEmployee.employeeName;
			this.createdJobInstance.employeeUUID = activeEmployee.cloudUUID;
		}
		
		this.createdJobInstance.rowId = this.myDbHelper.jobisd.insertJobInstance(this.createdJobInstance);

		this.createdJobInstance.setTagsInJobInstance(new ArrayList<IVTagInJobInstance>());
		/*
		 * Add all tags as found to job instances
		 */
		for(int i = 0; i < redTags.size(); i++) {
			IVTag t = redTags.get(i);

			IVTagInJobInstance tiji = new IVTagInJobInstance(ToolBox.generateUUID(), System.currentTimeMillis(), -1L, t.detected, t.name, t.rfidNumber, this.createdJobInstance.cloudUUID);
			tiji.scanType = t.scanType;
			tiji.rowId = this.myDbHelper.tijisd.insertTagInJobInstance(tiji);
			this.createdJobInstance.getTagsInJobInstance(this.myDbHelper).add(tiji);
		}

		for(int i = 0; i < greenTags.size(); i++) {
			IVTag t = greenTags.get(i);

			IVTagInJobInstance tiji = new IVTagInJobInstance(ToolBox.generateUUID(), System.currentTimeMillis(), -1L, t.detected, t.name, t.rfidNumber, this.createdJobInstance.cloudUUID);
			tiji.scanType = t.scanType;
			tiji.rowId = this.myDbHelper.tijisd.insertTagInJobInstance(tiji);
			this.createdJobInstance.getTagsInJobInstance(this.myDbHelper).add(tiji);
		}

		// Yellow rows are forced to detected and marked as extra, and otherJobUUID keeps the
		// location the tag belongs to.
		for(int i = 0; i < yellowTags.size(); i++) {
			IVTag t = yellowTags.get(i);
			IVTagInJobInstance tiji = new IVTagInJobInstance(ToolBox.generateUUID(), System.currentTimeMillis(), -1L, t.detected, t.name, t.rfidNumber, this.createdJobInstance.cloudUUID);
			tiji.scanType = t.scanType;
			tiji.isExtraTag = true;
			tiji.detected = true;
			tiji.otherJobUUID = t.latestLocationUUID;
			
			tiji.rowId = this.myDbHelper.tijisd.insertTagInJobInstance(tiji);
			this.createdJobInstance.getTagsInJobInstance(this.myDbHelper).add(tiji);
		}
	}

	/**
	 * With 2 of 5 tags found the text reads "Scanned: 2 / 5".
	 */
	private void setScannedText() {
		this.scannedNumberText.setText("Scanned: " + scannedTags + " / " + totalTags);
	}
	
	//groupPosition of red is 0.
	private void showManualScanDialog(final int childPosition) {
		// The tag is read from adapter group 0 by the index it has in redTags, so the adapter's red
		// group must list tags in redTags order. Reads while the dialog is open can move it, so on
		// confirm it is looked up again, and left alone if a read has already moved it to green.
		final IVTag clickedTag = adapter.getChild(0, childPosition);
		
		SweetAlertDialog alertDialog;
    	if(activeEmployee != null && activeEmployee.manualScanEnabled == 1) {
    		alertDialog = new SweetAlertDialog( this, SweetAlertDialog.NORMAL_TYPE)
		                .setTitleText("Manual Scan Tag")
		                .setContentText("Manually mark " + clickedTag.name + " as scanned?")
		                .setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
		                    @Override
		                    public void onClick(SweetAlertDialog sDialog) {
		                    	sDialog.dismissWithAnimation();
		                    }
		                })
		                .setConfirmButton("Scan", new SweetAlertDialog.OnSweetClickListener() {
		                    @Override
		                    public void onClick(SweetAlertDialog sDialog) {
		                    	if(redTags.contains(clickedTag))
		                    		manualTagRead(redTags.indexOf(clickedTag));
		                        sDialog.dismissWithAnimation();
		                    }
		                });
    	}
    	else {
    		alertDialog = new SweetAlertDialog( this, SweetAlertDialog.NORMAL_TYPE)
		                .setTitleText("Manual Scan Tag")
		                .setContentText("Cannot manually scan tag. Please contact your admin and turn it on through the enterprise website.")
		                .setConfirmButton("Scan", new SweetAlertDialog.OnSweetClickListener() {
		                    @Override
		                    public void onClick(SweetAlertDialog sDialog) {
		                    	sDialog.dismissWithAnimation();
		                    }
		                });
    	}
    	
    	alertDialog.show();
	}
	
	/**
	 * Takes an index into redTags, not an adapter position; the confirm handler passes indexOf
	 * after checking contains, and an index outside the list would throw from get. The tag then
	 * follows the same red-to-green move and completion check as an RFID read.
	 */
	public void manualTagRead(int childPosition) {
		IVTag t = redTags.get(childPosition);
		
		// scan type 2 marks a manual scan
		t.scanType = 2;
		t.detected = true;
		redTags.remove(childPosition);
		greenTags.add(t);

		scannedTags = greenTags.size();
		setScannedText();

		adapter.notifyDataSetChanged();

		boolean jobComplete = jobComplete();
		if(jobComplete) {

			boolean jobEndHasYellows = jobEndHasYellows();

			if(jobEndHasYellows) {
				showPostJobYellowDialog(true);
			}else {
				showJobScanCompleteDialog();
			}
		}
	}

	/**
	 * jobComplete is carried through to the report. The negative "Redo Scan" button does nothing
	 * beyond closing the dialog, so scanning simply continues with the lists unchanged.
	 */
	private void showPostJobYellowDialog(final boolean jobComplete) {
		LayoutInflater inflater = getLayoutInflater();

		View dialogView = inflater.inflate(R.layout.dialog_show_yellow, null);

		ExpandableListView listYellowTags = (ExpandableListView) dialogView.findViewById(R.id.listViewYellow);

		ArrayList<IVGroup> tagsInYellow = new ArrayList<IVGroup>();

		IVGroup yellowListGroupHeader = new IVGroup(-1L, "Tags not assigned to location.");

		// The group header shares the yellowTags list itself, so the dialog shows the current
		// extra tags.
		yellowListGroupHeader.tagsInGroup = this.yellowTags;
		tagsInYellow.add(yellowListGroupHeader);

		FixedTagJobGroupAdapter yellowAdapter = new FixedTagJobGroupAdapter(tagsInYellow, 0, getLayoutInflater(), this.myDbHelper);
		yellowAdapter.setChildTextSize(14.0F);
		yellowAdapter.setGroupTextSize(18.0F);

		listYellowTags.setAdapter(yellowAdapter);

		DialogInterface.OnClickListener negButtonListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		DialogInterface.OnClickListener posButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				createJobInstanceReport(jobComplete);
				moveToReportView();
			}
		};

		ExpandableListViewAlertDialog elad = new ExpandableListViewAlertDialog(this, dialogView,
				"OK!", "Redo Scan", listYellowTags, posButtonListener, negButtonListener,
				"Extra Tags Detected.", "Extra tags were detected, they will be saved in the report.");

		elad.show();
	}

	/**
	 * Call when the user ends a job with all found tags.
	 */
	public void showJobScanCompleteDialog() {		
		// Pattern gives weekday, day, month, year, 24-hour time and the zone offset in the
		// device's default time zone.
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("EEE d MMM yyyy 'at' HH:mm:ss Z");
		Date date = new Date();

		String dateToShow = sdf.format(date);

		new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
		        .setTitleText("All tags of " + this.selectedLocation.locationName + " were detected on " + dateToShow + ".")
		        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
		            @Override
		            public void onClick(SweetAlertDialog sDialog) {
						// Confirming records the job as complete and leaves for the report; the
						// dialog has no cancel path of its own.
						createJobInstanceReport(true);
						moveToReportView();
		            }
		        })
		        .show();
	}

	/**
	 * Call when the user ends a job with some missing tags.
	 */
	private void showHalfJobCompleteDialog() {
		// Same pattern as the all-found dialog, except for a comma after the weekday.
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("EEE, d MMM yyyy 'at' HH:mm:ss Z");
		Date date = new Date();

		String dateToShow = sdf.format(date);

		SweetAlertDialog sad = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
				.setTitleText("Job Pickup")
				.setContentText("Job: " + this.selectedLocation.locationName + " force ended on: " + dateToShow + ".")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						// A force end is always stored with jobComplete false, even if red has
						// become empty meanwhile.
						createJobInstanceReport(false);
						moveToReportView();
					}
				});

		sad.show();
	}

	/**
	 * Must run after createJobInstanceReport, since it passes the new job's cloudUUID under
	 * "FOREIGN_UUID"; finishing removes this screen from the back stack.
	 */
	private void moveToReportView() {
		Intent reportIntent = new Intent(this.getBaseContext(), FixedJobReportActivity.class);
		reportIntent.putExtra("FOREIGN_UUID", this.createdJobInstance.cloudUUID);
		startActivity(reportIntent);
		this.finish();
	}

	/**
	 * True once every red tag has moved; it is only checked after a read, a manual scan or a
	 * return from the scanner.
	 */
	private boolean jobComplete() {
		return redTags.size() == 0;
	}

	private boolean jobEndHasYellows() {
		return yellowTags.size() > 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Closes this screen when an activity started with the SHOW_REPORT request code returns.
		if(requestCode == SHOW_REPORT) {
			this.finish();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The list has its measured width here, so the indicator is pinned to the right edge.
		int indicatorWidth = getResources().getDrawable(R.drawable.ic_down).getMinimumWidth();
		expandableListView.setIndicatorBoundsRelative(expandableListView.getWidth() - indicatorWidth,
								expandableListView.getWidth());
	}
	
    @Override
    public void onBackPressed() {
    	// Once any tag is found, back shows the leave prompt instead of closing, so a partial scan
    	// is not discarded without asking.
    	if(this.scannedTags > 0) {
			LeaveDialogHelper.showLeaveNotification(this);
    	}
    	else {
    		super.onBackPressed();
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// The toolbar home button follows the same rule as back: prompt when tags were
        	// scanned, otherwise finish.
        	if(this.scannedTags > 0) {
				LeaveDialogHelper.showLeaveNotification(this);
        	}
        	else {
        		finish();
        	}
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
	public BarcodeScanResult barcodeRead(String scan) {
		BarcodeScanResult result = null;
		
		boolean found = false;
		
		for(int i = 0; i < redTags.size(); i++) {
			IVTag t = redTags.get(i);
			if(scan.equals(t.barcode)) {
				found = true;
				t.detected = true;
				redTags.remove(i);
				greenTags.add(t);
				
				scannedTags = greenTags.size();
				setScannedText();
				
				adapter.notifyDataSetChanged();
				
				String resultText = "Tag Scanned: " + t.name + "\nBarcode Scanned: " + t.barcode;
				result = new BarcodeScanResult(resultText, scannedTags, 0);
				break;
			}
		}
		
		return result;
	}
}
