/*
 * Shows a report for one job location and lets the user edit it. onCreate loads the location named
 * by the "_id" extra and its local tag history. If that history is empty, it fetches history from
 * the cloud on a background thread and then runs displayReport on the UI thread. displayReport
 * pairs each record at this location with the next record of the same tag, totals counts and
 * hours, fills the views and attaches the listeners. The lookups it builds are reused by the CSV
 * export behind the share menu item. User edits made through the switches, date picker, place
 * picker and signatures stamp syncTimestamp and write the location through
 * dataSourceLocation.update.
 */
package com.fenvavel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTLocationHistory;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.sync.SyncTask;
import com.fenvavel.sync.SyncType;
import com.fenvavel.sync.rds.RDSLocationHistoryCloudHelper;
import com.fenvavel.ui.JobLocationReportAdapter;
import com.fenvavel.ui.SignatureListener;
import com.fenvavel.ui.SignatureResult;
import com.opencsv.CSVWriter;
import com.sucho.placepicker.AddressData;
import com.sucho.placepicker.MapType;
import com.sucho.placepicker.PlacePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ActivityLocationJobReport extends Activity implements SignatureListener {
    /**
     * Request code for ActivitySignature; onActivityResult matches it only to refresh the
     * signature tints.
     */
    private static final int REQUEST_SIGNATURE = 2;
    /**
     * Loaded once in onCreate and then changed in place by every handler, so the views and the
     * database copy stay in step only through the update calls.
     */
    private IVTLocation selectedLocation;

    /**
     * Tags keyed by their cloudUUID, rebuilt on each displayReport; the adapter and the CSV export
     * look tags up here by a history record's tagUUID.
     */
    private HashMap<String,IVTag> tagLookup;
    /**
     * Keyed by the cloudUUID of a record at this location; the value is the next record of the
     * same tag. A missing key means the record has no successor yet.
     */
    private HashMap<String,IVTLocationHistory> nextHistoryLookup;
    /**
     * Records at this location, queried by location cloudUUID; displayReport sorts this list in
     * place, and the CSV rows follow that order.
     */
    private ArrayList<IVTLocationHistory> historyAtLocation;
    /**
     * Candidate successor records searched by displayReport, taken from the cloud "next" query or,
     * failing that, from all local history.
     */
    private ArrayList<IVTLocationHistory> nextLocationHistory;

    private DataBaseHelper myDbHelper;

    private ImageView imageViewGreenTag;
    private TextView textViewDueDate;
    private Button buttonChangeDueDate;

    private Switch switchJobComplete;
    private Switch switchEnableDueDateReminder;

    /**
     * Created afresh on each getLocation call.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private static final int AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * Request codes passed to ActivityCompat.requestPermissions by the two permission helpers
     * below.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_FILE = 3;

    private GlobalState gs;
    private File outputFile;
    private MenuItem sendReportButton;

    /**
     * Both icons are tinted by setSignatureButtonColors according to whether a remote signature
     * file name is stored.
     */
    private ImageButton buttonPickupSignature;
    private ImageButton buttonAllocationSignature;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the report is open.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_location_job_report);

        // Result code 1 is set before anything else, so the caller receives it however the
        // activity closes.
        setResult(1,new Intent());

        gs = (GlobalState) getApplication();
        myDbHelper = gs.getDbHelper();

        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras with an "_id" long; getLong returns 0 when the
        // key is absent.
        long _id = b.getLong("_id");
        selectedLocation = myDbHelper.dataSourceLocation.queryById(_id);
        historyAtLocation = myDbHelper.dataSourceLocationHistory.queryByLocationUUID(selectedLocation.cloudUUID);

        nextLocationHistory = new ArrayList<>();
        // With no local history the report waits for the cloud fetch. displayReport touches views,
        // so it is posted back to the UI thread. On IOException only the stack trace is printed
        // and displayReport never runs.
        if(historyAtLocation.size() == 0){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    RDSLocationHistoryCloudHelper rdsLocationHistoryCloudHelper = new RDSLocationHistoryCloudHelper("","");
                    try {
                        // Both lists are replaced from the cloud. If the "next" query comes back
                        // empty, displayReport falls back to all local history.
                        historyAtLocation = rdsLocationHistoryCloudHelper.getLocationHistoryWithLocationUUID(selectedLocation.cloudUUID);
                        nextLocationHistory = rdsLocationHistoryCloudHelper.getLocationHistoryNextWithLocationUUID(selectedLocation.cloudUUID);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayReport();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }else{
            // On the local path nextLocationHistory is still empty, so displayReport will use
            // every local history record as a candidate successor.
            displayReport();
        }
    }

    /**
     * Must run on the UI thread and after historyAtLocation is set. It rebuilds both lookups,
     * computes the counts and the hours total, then binds the list, switches, buttons and text
     * views. It also registers this activity as the signature listener.
     */
    public void displayReport(){
        //Build a tag lookup table for quick access
        ArrayList<IVTag> tags = myDbHelper.tagsd.queryForAllTags();
        tagLookup = new HashMap<>();
        for (IVTag tag:
                tags) {
            // A later tag with the same cloudUUID overwrites an earlier one.
            tagLookup.put(tag.cloudUUID,tag);
        }

        // Also reached when the cloud "next" query returned nothing.
        if(nextLocationHistory.size() == 0) {
            nextLocationHistory = myDbHelper.dataSourceLocationHistory.queryForAll();
        }

        // For each record at this location, keep the record of the same tag that follows it: the
        // earliest candidate whose transferTime is strictly later. For a record at 1000 with
        // candidates in the order 500, 3000, 1000, 2000: 500 and 1000 are skipped, 3000 is stored,
        // then 2000 replaces it. Every pair of the two lists is compared, so cost grows with the
        // product of their sizes.
        nextHistoryLookup = new HashMap<>();
        for (int i = 0;i<nextLocationHistory.size();i++){
            IVTLocationHistory nextTagHistory = nextLocationHistory.get(i);
            for (int j = 0; j<historyAtLocation.size();j++){
                IVTLocationHistory tagHistory = historyAtLocation.get(j);
                // The candidate list can contain the very record being matched. Its equal
                // transferTime fails the strict comparison below, so a record never becomes its
                // own successor.
                if(nextTagHistory.tagUUID.equals(tagHistory.tagUUID)) {
                    //Check the timestamp against all the other history items in lookup for the job
                    IVTLocationHistory lookupObject = nextHistoryLookup.get(tagHistory.cloudUUID);
                    if(lookupObject == null){
                        //If there is no old object that has this location, check to see if the next timestamp
                        //comes after the timestamp of the history item.
                        if(nextTagHistory.transferTime > tagHistory.transferTime){
                            nextHistoryLookup.put(tagHistory.cloudUUID,nextTagHistory);
                        }
                    }else{
                        //Check to see if this history item superCedes the previous one, do it if the timestamp
                        //is smaller than the saved one. The goal is to find the SMALLEST VALID timestamp.
                        if(nextTagHistory.transferTime > tagHistory.transferTime && nextTagHistory.transferTime < lookupObject.transferTime){
                            nextHistoryLookup.put(tagHistory.cloudUUID,nextTagHistory);
                        }
                    }
                }
            }
        }

        //Get a count of the checked in and checked out tags.
        int checkedOut = 0;
        // checkedIn counts records that have a successor and checkedOut counts records that don't;
        // together they equal historyAtLocation.size().
        int checkedIn = 0;
        long totalTimeMillis = 0;

        for (IVTLocationHistory tagHistory:
             historyAtLocation) {
            IVTLocationHistory nextTagHistory = nextHistoryLookup.get(tagHistory.cloudUUID);
            if(nextTagHistory != null) {
                //We need to calculate the amount of checked in time within the timerange of this report
                totalTimeMillis += nextTagHistory.transferTime - tagHistory.transferTime;
                checkedIn++;
            }else{
                // With no successor the interval runs up to now, so the total shown grows each
                // time the report is opened.
                totalTimeMillis += System.currentTimeMillis() - tagHistory.transferTime;
                checkedOut++;
            }
        }

        //Sort out the tags by timestamp.
        Collections.sort(historyAtLocation);

        ListView listView = (ListView) findViewById(R.id.informationList);
        // The adapter receives both lookups so each row can resolve its tag and its successor.
        listView.setAdapter(new JobLocationReportAdapter(historyAtLocation,getLayoutInflater(),myDbHelper,nextHistoryLookup,tagLookup));

        imageViewGreenTag = (ImageView)findViewById(R.id.imageViewGreenTag);

        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm", Locale.getDefault());
        String startTime = formatter.format(new Date(selectedLocation.startTimestamp));
        String endTime = formatter.format(new Date(selectedLocation.endTimestamp));

        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        // Milliseconds to hours with exactly two decimals, e.g. 5400000 ms gives "1.50". Because
        // of "#.00", 1800000 ms gives ".50" with no leading zero.
        String totalWorked = decimalFormat.format(totalTimeMillis / (double) (60 * 60 * 1000));

        switchJobComplete = (Switch)findViewById(R.id.switchJobComplete);
        // A job counts as complete when endTimestamp is after startTimestamp; an endTimestamp of 0
        // means it is still open. The state is set before the listener is attached, so this line
        // doesn't write to the database.
        switchJobComplete.setChecked(selectedLocation.endTimestamp > selectedLocation.startTimestamp);
        switchJobComplete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Completing stamps the current time. Reopening resets endTimestamp to 0,
                    // which also makes the CSV file name end in "In_Progress".
                    selectedLocation.endTimestamp = System.currentTimeMillis();
                }else{
                    selectedLocation.endTimestamp = 0;
                }
                selectedLocation.syncTimestamp = System.currentTimeMillis();
                myDbHelper.dataSourceLocation.update(selectedLocation);
                // Refreshes the header icon and whether the reminder switch may be used.
                updateViewForJobCompletion();
            }
        });

        switchEnableDueDateReminder = (Switch)findViewById(R.id.switchEnableDueDateReminder);
        switchEnableDueDateReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedLocation.hasPastDueReminder = isChecked;
                selectedLocation.syncTimestamp = System.currentTimeMillis();
                myDbHelper.dataSourceLocation.update(selectedLocation);

                // textViewDueDate and buttonChangeDueDate are assigned further down in
                // displayReport, before any user tap or the setChecked call below can fire this
                // listener.
                textViewDueDate.setEnabled(isChecked);
                buttonChangeDueDate.setEnabled(isChecked);
            }
        });

        buttonChangeDueDate = (Button)findViewById(R.id.buttonChangeDueDate);
        // Starts disabled; the reminder block below decides the real state.
        buttonChangeDueDate.setEnabled(false);
        buttonChangeDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDueDatePickerDialog();
            }
        });

        buttonPickupSignature = findViewById(R.id.buttonPickupSignature);
        buttonPickupSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same completion test as the job switch: a pickup signature needs a
                // finished job.
                if(selectedLocation.endTimestamp > selectedLocation.startTimestamp){
                    Intent intent = new Intent(getBaseContext(), ActivitySignature.class);
                    // Passes the stored signature details so ActivitySignature can show an
                    // existing signature. The new signature comes back through signatureCompleted
                    // on the registered listener.
                    intent.putExtra("IS_ALLOCATION", false);
                    intent.putExtra("localFileName", selectedLocation.pickedUpLocalSignatureFileName);
                    intent.putExtra("remoteFileName", selectedLocation.pickedUpS3SignatureFileName);
                    intent.putExtra("signatureTime", selectedLocation.pickedUpSignatureDate);
                    intent.putExtra("signerName", selectedLocation.pickedUpSignerName);
                    startActivityForResult(intent,REQUEST_SIGNATURE);
                }else{
                    Toast.makeText(ActivityLocationJobReport.this,"Cannot add pickup signature, job is not complete yet.",Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonAllocationSignature = findViewById(R.id.buttonAllocationSignature);
        buttonAllocationSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivitySignature.class);
                // An allocation signature is allowed whatever the job's completion state.
                intent.putExtra("IS_ALLOCATION", true);
                intent.putExtra("localFileName", selectedLocation.allocatedLocalSignatureFileName);
                intent.putExtra("remoteFileName", selectedLocation.allocatedS3SignatureFileName);
                intent.putExtra("signatureTime", selectedLocation.allocatedSignatureDate);
                intent.putExtra("signerName", selectedLocation.allocatedSignerName);
                startActivityForResult(intent,REQUEST_SIGNATURE);
            }
        });

        // Runs after both button fields are assigned, which the tint method needs.
        setSignatureButtonColors();

        textViewDueDate = (TextView)findViewById(R.id.textViewDueDate);
        // A pastDueTime of 0 means unset. The default of three days from now is kept only in
        // memory here, until some later update writes the location.
        if(selectedLocation.pastDueTime == 0){
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE,3);
            selectedLocation.pastDueTime = c.getTimeInMillis();
        }

        // Needs textViewDueDate, so it runs only after that view is found.
        updateViewWithDueDateTimestamp();

        // The reminder controls are editable only while endTimestamp is 0. Because the reminder
        // listener is already attached, setChecked fires it whenever this changes the switch
        // state, and that writes the location (including any default pastDueTime set above).
        if(selectedLocation.endTimestamp == 0){
            switchEnableDueDateReminder.setChecked(selectedLocation.hasPastDueReminder);
            textViewDueDate.setEnabled(selectedLocation.hasPastDueReminder);
            buttonChangeDueDate.setEnabled(selectedLocation.hasPastDueReminder);
        } else{
            switchEnableDueDateReminder.setEnabled(false);
            textViewDueDate.setEnabled(false);
            buttonChangeDueDate.setEnabled(false);
        }

        TextView textViewJobName = (TextView)findViewById(R.id.textViewJobName);
        textViewJobName.setText(selectedLocation.locationName);

        TextView textViewDate = (TextView)findViewById(R.id.textViewDate);
        // Shows start and end in "MM-dd-yyyy HH:mm"; an open job has an endTimestamp of 0, which
        // formats as the epoch.
        textViewDate.setText(startTime + " |" + endTime);

        TextView textViewTotalNum = (TextView)findViewById(R.id.textViewTotal);
        // Total is the number of records at this location, both with and without successors.
        textViewTotalNum.setText("" + historyAtLocation.size());

        TextView textViewGreenNum = (TextView)findViewById(R.id.textViewGreenNum);
        textViewGreenNum.setText("" + checkedIn);

        TextView textViewRedNum = (TextView)findViewById(R.id.textViewRedNum);
        textViewRedNum.setText("" + checkedOut);

        TextView textViewYellowNum = (TextView)findViewById(R.id.textViewYellowNum);
        // Shows the hours total formatted above.
        textViewYellowNum.setText(""+totalWorked);

        // Lets signatureCompleted receive results from ActivitySignature; onDestroy clears it
        // again.
        gs.setCurrentSignatureListener(this);

        // Must run last: it needs imageViewGreenTag and switchEnableDueDateReminder assigned, and
        // it may re-enable the reminder switch disabled just above.
        updateViewForJobCompletion();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The application object holds the listener, so clearing it releases this activity when it
        // is destroyed.
        gs.setCurrentSignatureListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_location_job_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.gpsButton:
                // When permission isn't granted yet, the helper starts the request or the
                // rationale dialog and returns false, so the picker isn't opened on this tap.
                if(requestLocationPermission()){
                    getLocation();
                }
                return true;
            case R.id.emailButton:
                shareReport();
                return true;
            case R.id.syncButton:
                startSync();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code getLocation uses for the place picker.
        if(requestCode == 100){
            if(resultCode == RESULT_OK && data != null) {
                AddressData addressData = data.getParcelableExtra("ADDRESS_INTENT");
                // Takes the first address from the picker's result, and the first line of that
                // address becomes the street address; the list must be non-empty.
                Address address = addressData.getAddressList().get(0);
                String streetAddress = address.getAddressLine(0);
                double latitude = addressData.getLatitude();
                double longitude = addressData.getLongitude();

                selectedLocation.dispatchLatitude = latitude;
                selectedLocation.dispatchLongitude = longitude;
                selectedLocation.dispatchStreetAddress = streetAddress;
                selectedLocation.syncTimestamp = System.currentTimeMillis();
                myDbHelper.dataSourceLocation.update(selectedLocation);
            }
        }else if(requestCode == REQUEST_SIGNATURE){
            if(resultCode == RESULT_OK){
                // Only the tint is refreshed here; the signature fields themselves are set in
                // signatureCompleted.
                setSignatureButtonColors();
            }
        }
    }

    private void updateViewForJobCompletion(){
        // Green header for a completed job, red otherwise. A completed job can't turn its reminder
        // on.
        if(selectedLocation.endTimestamp > selectedLocation.startTimestamp) {
            imageViewGreenTag.setImageDrawable(getResources().getDrawable(R.drawable.headertag));
            switchEnableDueDateReminder.setEnabled(false);
        }else{
            imageViewGreenTag.setImageDrawable(getResources().getDrawable(R.drawable.headertagred));
            switchEnableDueDateReminder.setEnabled(true);
        }
    }

    private void startSync() {
        // Each tap builds a new SyncTask and starts it through login().
        SyncTask syncTask = new SyncTask(ActivityLocationJobReport.this, myDbHelper, SyncType.NORMAL,null);
        syncTask.login();
    }

    private void shareReport() {
        // Does nothing this time unless the storage permission is already granted.
        if (requestFilePermission()) {
            try {
                // outputReportToFile writes into getFilesDir(), and FileProvider turns that file
                // into a content URI other apps can read. getUriForFile throws
                // IllegalArgumentException when the authority or path doesn't match a configured
                // provider; that failure is only printed.
                final Uri URI = FileProvider.getUriForFile(ActivityLocationJobReport.this, "com.fenvavel.my.package.name.provider", new File(getFilesDir(), outputReportToFile()));

                final Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, URI);
                // The CSV is sent as plain text through the system chooser.
                shareIntent.setType("text/plain");

                startActivity(Intent.createChooser(shareIntent, "Share your data with..."));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showDueDatePickerDialog(){
        // The picker opens on today's date, not on the stored pastDueTime.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                final Calendar c = Calendar.getInstance();
                // The chosen day at 00:00:01 local time. Month is zero-based from the picker and
                // is passed to Calendar unchanged.
                c.set(year,month,day,0,0,1);
                selectedLocation.pastDueTime = c.getTimeInMillis();
                selectedLocation.syncTimestamp = System.currentTimeMillis();

                myDbHelper.dataSourceLocation.update(selectedLocation);
                updateViewWithDueDateTimestamp();
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    private void updateViewWithDueDateTimestamp(){
        // Integer division truncates to whole days. With the default set a moment before, the
        // difference is just under three days and shows "2 days."; any due time less than a day
        // away, or already past, shows "Next Morning".
        long days = (selectedLocation.pastDueTime - System.currentTimeMillis()) / (1000 * 60 *60*24);
        if(days < 1) {
            textViewDueDate.setText("Alert In: Next Morning");
        }else if(days ==1){
            textViewDueDate.setText("Alert In: 1 day.");
        } else{
            textViewDueDate.setText("Alert In: "+days+" days.");
        }
    }

    /**
     * The signature icon is tinted #45A141 when that signature has a remote file name, and black
     * otherwise. Each array repeats one colour for all four states, so the tint never changes with
     * button state. mGreenColors holds the #45A141 value.
     */
    private void setSignatureButtonColors(){
        int[][] states = new int[4][];
        states[0] = new int[] { android.R.attr.state_enabled}; // enabled
        states[1] = new int[] {-android.R.attr.state_enabled}; // disabled
        states[2] = new int[] {-android.R.attr.state_checked}; // unchecked
        states[3] = new int[] { android.R.attr.state_pressed}; // pressed
        int[] mGreenColors  = new int[] {
                Color.parseColor("#45A141"),
                Color.parseColor("#45A141"),
                Color.parseColor("#45A141"),
                Color.parseColor("#45A141")
        };
        int[] mBlackColors  = new int[] {
                Color.BLACK,
                Color.BLACK,
                Color.BLACK,
                Color.BLACK
        };

        // Only null versus non-null matters, so an empty remote file name still gives the green
        // tint.
        ColorStateList csl = new ColorStateList(states, (selectedLocation.pickedUpS3SignatureFileName != null) ? mGreenColors : mBlackColors);
        buttonPickupSignature.setImageTintList(csl);


        ColorStateList csl2 = new ColorStateList(states, (selectedLocation.allocatedS3SignatureFileName == null) ? mBlackColors : mGreenColors );
        buttonAllocationSignature.setImageTintList(csl2);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows the rationale
     * dialog or asks the system directly, and returns false either way.
     */
    private boolean requestLocationPermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)){
                //Explain why the permission is needed before asking again
                showLocationPermissionsDialog();
                return false;
            }else{
                ActivityCompat.requestPermissions(ActivityLocationJobReport.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
                return false;
            }
        }else{
            return true;
        }
    }

    private void showLocationPermissionsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Invisi-Tag needs permission.")
                .setMessage("Invisi-Tag needs to permission to access device location. This is required to add a location to your jobs. \n Press \"Allow\" to use this feature.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ActivityLocationJobReport.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_LOCATION);
                    };
                });

        // Not cancelable, so tapping OK is the only way out, and that issues the permission
        // request.
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Opens the place picker centred on the last known location, or with no starting coordinates
     * when none is available. The chosen place returns to onActivityResult under request code 100.
     */
    public void getLocation(){
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            Intent intent =
                                    new PlacePicker.IntentBuilder()
                                            .setLatLong(location.getLatitude(), location.getLongitude())  // Initial Latitude and Longitude the Map will load into
                                            .showLatLong(true)  // Show Coordinates in the Activity
                                            .setMarkerImageImageColor(R.color.colorPrimary)
                                            .setMapType(MapType.NORMAL)
                                            .setPlaceSearchBar(true, "YOUR_GOOGLE_MAPS_API_KEY")
                                            .disableMarkerAnimation(true)
                                            .build(ActivityLocationJobReport.this);
                            startActivityForResult(intent, 100);
                        }else{
                            Intent intent =
                                    new PlacePicker.IntentBuilder()
                                            .showLatLong(true)  // Show Coordinates in the Activity
                                            .setMarkerImageImageColor(R.color.colorPrimary)
                                            .setMapType(MapType.NORMAL)
                                            .setPlaceSearchBar(true, "YOUR_GOOGLE_MAPS_API_KEY")
                                            .disableMarkerAnimation(true)
                                            .build(ActivityLocationJobReport.this);
                            startActivityForResult(intent, 100);
                        }
                    }
                });
    }

    @Override
    public void signatureCompleted(SignatureResult signature) {
        if(signature != null) {
            if (signature.isAllocation) {
                selectedLocation.allocatedLocalSignatureFileName = signature.localFileName;
                selectedLocation.allocatedS3SignatureFileName = signature.remoteFileName;
                selectedLocation.allocatedSignatureDate = signature.signerDate;
                selectedLocation.allocatedSignerName = signature.signerName;
                selectedLocation.syncTimestamp = System.currentTimeMillis();
                myDbHelper.dataSourceLocation.update(selectedLocation);
            } else {
                selectedLocation.pickedUpLocalSignatureFileName = signature.localFileName;
                selectedLocation.pickedUpS3SignatureFileName = signature.remoteFileName;
                selectedLocation.pickedUpSignatureDate = signature.signerDate;
                selectedLocation.pickedUpSignerName = signature.signerName;
                selectedLocation.syncTimestamp = System.currentTimeMillis();
                myDbHelper.dataSourceLocation.update(selectedLocation);
            }
        }
    }

    /**
     * Same flow as requestLocationPermission, but for the storage permission and
     * MY_PERMISSIONS_REQUEST_FILE.
     */
    private boolean requestFilePermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                //Explain why the permission is needed before asking again
                showFilePermissionDialog();
                return false;
            }else{
                ActivityCompat.requestPermissions(ActivityLocationJobReport.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_FILE);
                return false;
            }
        }else{
            return true;
        }
    }

    private void showFilePermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Invisi-Tag needs permission.")
                .setMessage("Invisi-Tag needs to permission to access device file storage. This is required to back up the app. \n Press \"Allow\" to use this feature.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ActivityLocationJobReport.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_FILE);
                    };
                });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Builds the whole CSV in memory from historyAtLocation and the two lookups, so displayReport
     * must have run first. It then writes the CSV to a private file and returns only the file
     * name, which shareReport resolves against getFilesDir().
     */
    private String outputReportToFile() throws IOException {
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm");
        SimpleDateFormat formater2 = new SimpleDateFormat("MM-dd-yyyy_HH-mm");

        String locationName = selectedLocation.locationName;

        //Shorten the name if it is over 108 characters long.
        if(locationName.length() > 108){
            // A 120-character name keeps its first 108 characters.
            locationName = locationName.substring(0,108);
        }
        // "/" is a path separator and can't appear in a file name; other characters are kept as
        // they are.
        locationName = locationName.replace("/","_");

        // The end time uses "_" and "-" in place of the space and colon. An open job gives a name
        // such as "Site_In_Progress.csv".
        String endTime = (selectedLocation.endTimestamp != 0) ? formater2.format(selectedLocation.endTimestamp) : "In_Progress";

        StringWriter csvOut = new StringWriter();
        CSVWriter writer = new CSVWriter(csvOut);

        // Six columns, matching the six slots of rowData below.
        writer.writeNext(new String[]{"Description","RFID","Start Time","End Time","Bill Hours","Employee"});

        // "#.##" drops trailing zeros, so 1.5 hours is written "1.5" and 2 hours "2", unlike the
        // two fixed decimals on screen.
        DecimalFormat df = new DecimalFormat("#.##");

        for(int i = 0;i<historyAtLocation.size();i++) {
            IVTLocationHistory historyItem = historyAtLocation.get(i);
            // History rows refer to tags by the tag's cloudUUID, which is the key of tagLookup; a
            // tag no longer present shows as "Deleted".
            IVTag tag = tagLookup.get(historyItem.tagUUID);
            IVTLocationHistory nextItem = nextHistoryLookup.get(historyItem.cloudUUID);

            String description = "";
            String rfidNumber = "";

            if(tag != null){
                description = tag.name;
                rfidNumber = tag.rfidNumber;
            }else{
                description = "Deleted";
                rfidNumber = "Deleted";
            }

            String rowData[] = new String[6];
            rowData[0] = description;
            rowData[1] = rfidNumber;
            rowData[2] = formatter.format(new Date(historyItem.transferTime));

            long endTimeMillis = 0;
            if(nextItem != null){
                endTimeMillis = nextItem.transferTime;
            }
            // A row without a successor is written as "In Progress".
            rowData[3] = (endTimeMillis != 0) ? formatter.format(new Date(endTimeMillis)) : "In Progress";

            double hours = 0;
            // An open row is billed up to now. A closed row from 0 to 9000000 ms gives 2.5 hours,
            // written "2.5".
            if(endTimeMillis == 0){
                endTimeMillis = System.currentTimeMillis();
                hours = ((endTimeMillis - historyItem.transferTime) / (1000.0 * 60.0 * 60.0));
            }else if(endTimeMillis <= historyItem.transferTime){
                hours = 0.0;    //Should really show an error here
            }else{
                hours = ((endTimeMillis - historyItem.transferTime) / (1000.0 * 60.0 * 60.0));
            }

            rowData[4] = df.format(hours);

            rowData[5] = historyItem.employeeName;

            writer.writeNext(rowData);
        }

        // Closing flushes the buffered rows into csvOut before it is read below.
        writer.close();

        String fileName = locationName+"_"+endTime+".csv";
        // MODE_PRIVATE replaces any existing file of the same name, so exporting again for the
        // same name and end time overwrites the earlier file.
        FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        outputStream.write(csvOut.toString().getBytes());
        outputStream.close();

        return fileName;
    }
}
