/*
 * Runs a screen that moves tagged items into one chosen location. At start, every stored tag is
 * sorted into those already at that location and those elsewhere. RFID reads, barcode reads or
 * manual picks then shift matching tags from the "elsewhere" list into the transfer list. Pressing
 * Transfer writes one history row per moved tag under a shared transfer id and time, points each
 * tag at the new location, and builds a per-source-location summary in the static locationChanges
 * list. A success dialog then opens a job report or a transfer report for the same transfer id.
 */
package com.fenvavel;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.barcode.BarcodeDM77ScannerActivity;
import com.fenvavel.barcode.BarcodeListener;
import com.fenvavel.barcode.BarcodeScanResult;
import com.fenvavel.barcode.BarcodeScanScreenType;
import com.fenvavel.bt.IVTRFIDLocationActivity;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTLocationHistory;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dialog.LeaveDialogHelper;
import com.fenvavel.objects.LocationChange;
import com.fenvavel.ui.TransferExpandableListView;
import com.fenvavel.util.ToolBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The list fields are filled once in onCreate and after that only changed in place. The adapter is
 * built on those same list objects and is redrawn with notifyDataSetChanged after each move.
 */
public class ActivityLocationTransfer extends IVTRFIDLocationActivity implements BarcodeListener {

    /**
     * Tags whose latest location is the selected one; no scan path moves anything into or out of
     * this list.
     */
    private ArrayList<IVTag> tagsAlreadyInJob;
    /**
     * Candidates for transfer: every other tag, including those with no latest location. A scan or
     * manual pick removes its match from here.
     */
    private ArrayList<IVTag> tagsNotAtLocation;
    /**
     * Tags picked during this session, in pick order; Transfer writes history for exactly these.
     */
    private ArrayList<IVTag> tagsToTransfer;
    private IVTLocation selectedLocation;
    private TransferExpandableListView adapter;
    /**
     * Set to tagsToTransfer.size() after every move. Zero blocks the Transfer button and lets Back
     * leave without a prompt.
     */
    private int scannedTags = 0;
    private TextView textViewTransferInfo;
    ExpandableListView listView;
    /**
     * Rebuilt on each Transfer with one entry per previous location of the moved tags; being
     * static, it outlives this instance.
     */
    public static ArrayList<LocationChange> locationChanges;
    private ArrayList<BluetoothDevice> pairedBluetoothDeviceList;
    /**
     * Set only when Transfer runs, then passed to the report screen together with the location row
     * id.
     */
    private String transferUUID;
    /**
     * May be null; then manual picks are refused and history rows carry no employee.
     */
    IVTEmployee activeEmployee;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_location_transfer);
        setupReadRangeBar();

        listView = (ExpandableListView) findViewById(R.id.listView);

        // Only children of group 0 open the manual-pick dialog; returning true marks every child
        // click as handled.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long id) {
                if(groupPos == 0){
                    showManualScanDialog(childPos);
                }
                return true;
            }
        });

        gs = (GlobalState) getApplication();
        myDbHelper = gs.getDbHelper();

        // A missing "_id" extra yields 0 from getLong.
        Bundle bundle = getIntent().getExtras();
        long rowId = bundle.getLong("_id");

        selectedLocation = myDbHelper.dataSourceLocation.queryById(rowId);

        // Tags are split by comparing latestLocationUUID with the location's cloudUUID, so a tag
        // with a null latest location always lands in tagsNotAtLocation.
        this.tagsAlreadyInJob = new ArrayList<>();//could be empty
        this.tagsNotAtLocation = new ArrayList<>();
        this.tagsToTransfer = new ArrayList<>();

        ArrayList<IVTag> tagList = myDbHelper.tagsd.queryForAllTags();

        for (int i = 0; i < tagList.size(); i++) {
            IVTag tag = tagList.get(i);
            if (tag.latestLocationUUID != null && tag.latestLocationUUID.equals(selectedLocation.cloudUUID)) {
                this.tagsAlreadyInJob.add(tag);
            } else {
                this.tagsNotAtLocation.add(tag);
            }
        }

        textViewTransferInfo = (TextView) findViewById(R.id.textViewTransferInfo);

        // Must come after the lookup of textViewTransferInfo, since setScannedText writes into it.
        scannedTags = 0;
        setScannedText();

        Button buttonPickup = (Button) findViewById(R.id.button_pickup);
        buttonPickup.setText("Transfer");
        buttonPickup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The records and transferUUID are written before the dialog appears, so the
                // report opened from that dialog receives the new transfer id.
                if (scannedTags != 0) {
                    updateLocationTransferInformation();

                    showTransferCompleteDialog();
                } else {
                    showNoPickupDialog();
                }
            }
        });

        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // Built on the live list objects, so later in-place moves show up after
        // notifyDataSetChanged.
        this.adapter = new TransferExpandableListView(this.tagsAlreadyInJob, this.tagsToTransfer, this.tagsNotAtLocation, this);
        listView.setAdapter(adapter);

        // Expands every group so all lists are visible at once.
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            listView.expandGroup(i);
        }

        ToolBox.setGroupIndicatorToRight(this, listView);

        setupActiveEmployee();

        Button btnBarcode = (Button) findViewById(R.id.buttonBarcode);
        btnBarcode.setEnabled(true);
        btnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityLocationTransfer.this, BarcodeDM77ScannerActivity.class);
                i.putExtra("ScanScreen", BarcodeScanScreenType.BARCODE_SCAN_SCREEN_TYPE_LOCATION.ordinal());
                startActivity(i);
            }
        });

        final Button btnManual = (Button) findViewById(R.id.buttonManual);
        btnManual.setEnabled(true);
        btnManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SweetAlertDialog pDialog;
                // Only an employee whose manualScanEnabled equals 1 sees the instruction text.
                // Otherwise, including when no employee was found, the refusal text is shown. Both
                // buttons only close the dialog.
                if(activeEmployee != null && activeEmployee.manualScanEnabled == 1){
                    pDialog = new SweetAlertDialog(ActivityLocationTransfer.this, SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText("Manual Scan Tag")
                            .setContentText("Press on a tag to manually scan.")
                            .setConfirmButton("Scan", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            });
                }
                else{
                    pDialog = new SweetAlertDialog(ActivityLocationTransfer.this, SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText("Manual Scan Tag")
                            .setContentText("Cannot manually scan tag. Please contact your admin and turn it on through the enterprise website.")
                            .setConfirmButton("Scan", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            });
                }
                pDialog.show();
            }
        });

        // Registers this screen as the current barcode receiver through the shared application
        // state; onDestroy clears it again.
        gs.setCurrentBarcodeListener(this);

        // Starts the reader connection last, after the lists and adapter exist, since
        // handleRFIDMessage uses both.
        super.connectToBtReader(true);
    }

    /**
     * Takes the group-0 child at childPos to name it in the prompt. On confirm it hands the same
     * position to manualTagRead, which removes that index from tagsNotAtLocation.
     */
    private void showManualScanDialog(final int childPos){
        IVTag tag = adapter.getChild(0, childPos);
        SweetAlertDialog pDialog;
        if(activeEmployee != null && activeEmployee.manualScanEnabled == 1){
            pDialog = new SweetAlertDialog(ActivityLocationTransfer.this, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText("Manual Scan Tag")
                    .setContentText("Manually mark " + tag.name + " as scanned?")
                    .setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .setConfirmButton("Scan", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            manualTagRead(childPos);
                            sDialog.dismissWithAnimation();
                        }
                    });
        } else {
            // Refusal branch: the button labelled Scan only closes the dialog.
            pDialog = new SweetAlertDialog(ActivityLocationTransfer.this, SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText("Manual Scan Tag")
                    .setContentText("Cannot manually scan tag. Please contact your admin and turn it on through the enterprise website.")
                    .setConfirmButton("Scan", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                        }
                    });
        }
        pDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after the parent teardown so the application state keeps no reference to this
        // finished screen.
        gs.setCurrentBarcodeListener(null);
    }

    /**
     * Reads the stored employee id, falling back to an empty string when none is saved, and loads
     * the matching employee. It runs in onCreate, before any manual pick can be made.
     */
    private void setupActiveEmployee(){
        SharedPreferences prefs = getSharedPreferences("FenvavelPrefs", MODE_PRIVATE);

        String empUUID = prefs.getString("employeeUUID", "");
        activeEmployee = myDbHelper.esd.queryForEmployeeByUUID(empUUID);
    }

    /**
     * Linear search for an exact rfidNumber match; only the first match moves. An id not in
     * tagsNotAtLocation is ignored, including one already moved or already at the location. Unlike
     * the barcode path, this leaves detected and scanType as loaded. Example: with A, B, C
     * elsewhere and B read, B moves to the transfer list and the count becomes 1; a second read of
     * B finds nothing.
     */
    @Override
    public void handleRFIDMessage(String rfidNumber, int rssiValue) {

        int index = -1;

        for (int i = 0; i < this.tagsNotAtLocation.size(); i++) {

            IVTag tag = this.tagsNotAtLocation.get(i);

            if (tag.rfidNumber.equals(rfidNumber)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            IVTag tag = this.tagsNotAtLocation.get(index);
            this.tagsNotAtLocation.remove(index);
            this.tagsToTransfer.add(tag);
            this.scannedTags = this.tagsToTransfer.size();

            setScannedText();

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void deviceConnected() {
        showConnectionSuccessfullDialog();
    }

    /**
     * Example: a location named Yard with two picks shows "Yard - Tags Scanned: 2".
     */
    private void setScannedText() {
        textViewTransferInfo.setText(selectedLocation.locationName + " - Tags Scanned: " + scannedTags);
    }

    /**
     * Same move as the RFID path, but matched on barcode, and the tag is flagged detected. A tag
     * with a null barcode simply does not match. Returns feedback and the new count on a match, or
     * null when no candidate matches.
     */
    @Override
    public BarcodeScanResult barcodeRead(String barcode) {
        int index = -1;
        for (int i = 0; i < tagsNotAtLocation.size(); i++) {
            IVTag tag = tagsNotAtLocation.get(i);
            if (barcode.equals(tag.barcode)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            IVTag ivTag = tagsNotAtLocation.get(index);
            ivTag.detected = true;
            tagsNotAtLocation.remove(index);
            tagsToTransfer.add(ivTag);
            scannedTags = tagsToTransfer.size();

            setScannedText();

            adapter.notifyDataSetChanged();

            String feedback = "Tag Scanned: " + ivTag.name + "\nBarcode Scanned: " + ivTag.barcode;
            return new BarcodeScanResult(feedback, scannedTags, 0);
        } else {
            return null;
        }
    }

    /**
     * index is a position in tagsNotAtLocation. The scanType of 2 is copied into the tag's history
     * row when Transfer runs.
     */
    public void manualTagRead(int index){
        IVTag ivTag = tagsNotAtLocation.get(index);
        ivTag.scanType = 2;//Manual scan
        tagsNotAtLocation.remove(index);
        tagsToTransfer.add(ivTag);
        scannedTags = tagsToTransfer.size();

        setScannedText();

        adapter.notifyDataSetChanged();
    }

    /**
     * For each moved tag, in order: find or create the LocationChange for its previous location,
     * insert a history row, then point the tag at the new location and save it. Grouping must read
     * latestLocationUUID before it is overwritten further down. Example: A and B from X plus C
     * from Y give two entries, X with [A, B] and Y with [C]; all three rows share one transferUUID
     * and timestamp.
     */
    private void updateLocationTransferInformation() {

        // A fresh list on each run, so entries never carry over between transfers.
        this.locationChanges = new ArrayList<>();
        // One timestamp serves as both sync and transfer time of every row, and as each tag's new
        // latest time.
        long newLocationTimestamp = System.currentTimeMillis();
        transferUUID = ToolBox.generateUUID();

        for (int i = 0; i < this.tagsToTransfer.size(); i++) {
            IVTag ivtag = this.tagsToTransfer.get(i);

            boolean foundInLocationChanges = false;

            // Matches existing entries by the previous location's cloudUUID, so each source
            // location appears once.
            for (int j = 0; j < locationChanges.size(); j++) {
                if (locationChanges.get(j).location.cloudUUID.equals(ivtag.latestLocationUUID)) {
                    locationChanges.get(j).changes.add(ivtag);
                    foundInLocationChanges = true;
                    break;
                }
            }

            // A tag with no previous location, or one whose location is not found, gets no entry
            // but still gets its history row and update below.
            if (foundInLocationChanges == false) {
                if (ivtag.latestLocationUUID != null) {
                    IVTLocation location = this.myDbHelper.dataSourceLocation.queryByUUID(ivtag.latestLocationUUID);

                    if (location != null) {
                        LocationChange lc = new LocationChange(location);
                        lc.changes.add(ivtag);
                        locationChanges.add(lc);
                    }
                }
            }

            IVTLocationHistory locationHistory = new IVTLocationHistory();
            locationHistory.isDeleted = false;
            locationHistory.cloudUUID = ToolBox.generateUUID();

            if (activeEmployee != null) {
                locationHistory.employeeName = activeEmployee.employeeName;
                locationHistory.employeeUUID = activeEmployee.cloudUUID;
            }
            locationHistory.scanType = ivtag.scanType;
            locationHistory.locationName = selectedLocation.locationName;
            locationHistory.locationUUID = selectedLocation.cloudUUID;
            locationHistory.syncTimestamp = newLocationTimestamp;
            locationHistory.tagUUID = ivtag.cloudUUID;
            locationHistory.transferTime = newLocationTimestamp;
            locationHistory.transferUUID = transferUUID;
            // The row id returned by insert is kept on the history object.
            locationHistory.rowID = myDbHelper.dataSourceLocationHistory.insert(locationHistory);

            // Done after the grouping above, which needs the old value.
            ivtag.latestLocationUUID = selectedLocation.cloudUUID;
            ivtag.latestLocationTimestamp = newLocationTimestamp;
            ivtag.latestLocationName = selectedLocation.locationName;
            myDbHelper.tagsd.updateTag(ivtag);
        }

        // Reloads all tags after the updates, so each entry's tagsAtLocation lists what still sits
        // at that source location. Moved tags now point at the selected location and are not
        // counted; a tag at no listed location is skipped.
        ArrayList<IVTag> allTags = myDbHelper.tagsd.queryForAllTags();

        for (int i = 0; i < allTags.size(); i++) {
            IVTag tag = allTags.get(i);

            for (int j = 0; j < locationChanges.size(); j++) {
                LocationChange lc = locationChanges.get(j);

                if (lc.location.cloudUUID.equals(tag.latestLocationUUID)) {
                    lc.tagsAtLocation.add(tag);
                }
            }
        }
    }

    /**
     * Any returning result closes this screen as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * Job-type locations open the job report; all others open the general transfer report. Both
     * receive the location row id and this transfer's id, and this screen finishes so Back does
     * not return to it.
     */
    private void moveToReportView() {
        if(this.selectedLocation.locationType == IVTLocation.LOCATION_TYPE_JOB){//If the location is a job! Then send to JOB report!
            Intent intent = new Intent(ActivityLocationTransfer.this, ActivityLocationJobReport.class);
            intent.putExtra("_id", this.selectedLocation.rowID);
            intent.putExtra("transferUUID", transferUUID);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(ActivityLocationTransfer.this, ActivityTransferReport.class);
            intent.putExtra("_id", this.selectedLocation.rowID);
            intent.putExtra("transferUUID", transferUUID);
            startActivity(intent);
            finish();
        }
    }

    public void showTransferCompleteDialog() {

        // The pattern gives weekday, day, month name and year, then the time and zone offset.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy 'at' HH:mm:ss Z");

        SweetAlertDialog pDialog = new SweetAlertDialog(ActivityLocationTransfer.this,
                SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("All tags of " + selectedLocation.locationName + " were detected on " + sdf.format(new Date()) + ".")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        moveToReportView();
                    }
                });
        // Not cancelable, so the only way out is the confirm button, which opens the report.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Shown when Transfer is pressed with nothing picked; its button only closes it.
     */
    private void showNoPickupDialog() {

        SweetAlertDialog pDialog = new SweetAlertDialog(ActivityLocationTransfer.this,
                SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText("Equipment Transfer")
                .setContentText("No tags have been transferred!")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * While picks are pending, the leave prompt is shown instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        if (scannedTags > 0)
            LeaveDialogHelper.showLeaveNotification(this);
        else
            super.onBackPressed();
    }
}
