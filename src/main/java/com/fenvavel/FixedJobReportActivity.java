/*
 * Shows the report for one job instance, found by the FOREIGN_UUID intent extra. It loads the job
 * and its tags from the shared database helper and counts three groups: expected tags that were
 * detected, expected tags that were missed, and extra tags. It then fills the list, which gets a
 * header row, and the summary views. Building the menu starts a background task that writes the
 * report to a file; Share turns on only after that write succeeds, and sends the file through a
 * FileProvider chooser once file permission is settled. The Sync item starts a SyncTask login.
 */
package com.fenvavel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJobInstance;
import com.fenvavel.dbo.IVTagInJobInstance;
import com.fenvavel.sync.SyncTask;
import com.fenvavel.sync.SyncType;
import com.fenvavel.ui.FixedJobReportAdapter;
import com.fenvavel.ui.FenvavelActivity;
import com.fenvavel.util.ToolBox;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FixedJobReportActivity extends FenvavelActivity {

	private static final int MY_PERMISSIONS_REQUEST_FILE=3;

	private ArrayList<IVTagInJobInstance> tagsInJob;
	private String jobInstanceUUID;

	private DataBaseHelper myDbHelper;

	IVJobInstance selectedJob;

	private String outputFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent returnIntent=new Intent();
		// Result code 1 is set before anything else, so every way of leaving this screen returns
		// it.
		setResult(1,returnIntent);
		// Keeps the display awake while the report is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.job_report);

		Intent intent=getIntent();
		// The launching intent must carry extras with FOREIGN_UUID; getExtras() returns null when
		// there are none, and the call would then throw.
		jobInstanceUUID=intent.getExtras().getString("FOREIGN_UUID");

		myDbHelper = ((GlobalState)getApplication()).getDbHelper();
		selectedJob = myDbHelper.jobisd.queryForJobByUUID(jobInstanceUUID);

		tagsInJob = myDbHelper.tijisd.getTagsInJobInstance(selectedJob);

		int foundGreenTags=0;
		int foundRedTags=0;
		int foundYellowTags=0;

		// Extra tags count as yellow whether or not they were detected; the rest split on
		// detected. For example, 3 detected, 1 missed and 2 extra give green 3, red 1, yellow 2.
		for(IVTagInJobInstance tag : tagsInJob){

			if(tag.isExtraTag) {
				foundYellowTags++;
			} else {

				if(tag.detected) {
					foundGreenTags++;
				} else {
					foundRedTags++;
				}
			}
		}

		// Header row for the list
		tagsInJob.add(0,new IVTagInJobInstance("",0L,-1L,false,"TAG","RFID","JOBUUID"));


		FixedJobReportAdapter adapter=new FixedJobReportAdapter(getLayoutInflater(),this, R.id.des,tagsInJob);
		ListView lv=(ListView) findViewById(R.id.informationList);
		lv.setAdapter(adapter);

		ImageView jobImage = (ImageView) findViewById(R.id.imageViewGreenTag);
		// The header image shows green for a completed job and red otherwise.
		if(selectedJob.jobComplete){
			jobImage.setImageDrawable(getResources().getDrawable(R.drawable.headertag)); //green
		}else{
			jobImage.setImageDrawable(getResources().getDrawable(R.drawable.headertagred));
		}

		// jobScanTime is read as epoch milliseconds and shown in the device's locale.
		String date= new SimpleDateFormat ("MM-dd-yyyy HH:mm", Locale.getDefault()).format(new Date(selectedJob.jobScanTime));

		((TextView)findViewById(R.id.textViewJobName)).setText(selectedJob.jobName);
		((TextView)findViewById(R.id.textViewDate)).setText(date);

		// The total counts only expected tags, so yellow extras are left out: with the example
		// above, 3 + 1 = 4.
		int total=foundGreenTags+foundRedTags;
		((TextView)findViewById(R.id.textViewTotal)).setText(total+"");
		((TextView)findViewById(R.id.textViewGreenNum)).setText(foundGreenTags+"");
		((TextView)findViewById(R.id.textViewRedNum)).setText(foundRedTags+"");
		((TextView)findViewById(R.id.textViewYellowNum)).setText(foundYellowTags+"");

	}

	/**
	 * Assigned in onCreateOptionsMenu and enabled by CreateReportFile once the report file exists.
	 */
	private MenuItem sendReportButton;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.fixed_report_menu, menu);

        sendReportButton=menu.findItem(R.id.sendReport);
        // The file task starts only here, after sendReportButton exists, because its onPostExecute
        // enables this item.
        sendReportButton.setEnabled(false);

		new CreateReportFile().execute();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id){
			case R.id.syncButton:
				startSync();
				return true;
			case R.id.sendReport:
				shareReport();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	private void startSync(){
		SyncTask syncTask = new SyncTask(FixedJobReportActivity.this,myDbHelper,SyncType.NORMAL,null);
		syncTask.login();
	}

	private void shareReport() {

		// Sharing goes ahead only if write permission is already granted (or not needed). Otherwise
		// a request is made and the user must choose Share again.
		if(requestFilePermission()) {

			try {

				// The authority must match a FileProvider declared for this app, and the file must
				// sit under one of its configured paths; otherwise getUriForFile throws the
				// IllegalArgumentException caught below.
				Uri fileLocation = FileProvider.getUriForFile(this, "com.fenvavel.my.package.name.provider", new File(getFilesDir(), outputFile));

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, fileLocation);
				// Sent as plain text to whichever app the user picks in the chooser.
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, "Share your data with..."));

			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the report on a background thread and keeps its name in outputFile; if an IOException
	 * occurs, it returns false and Share stays disabled.
	 */
	private class CreateReportFile extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				outputFile=ToolBox.outputFixedJobToTempFile(FixedJobReportActivity.this,myDbHelper,selectedJob);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				sendReportButton.setEnabled(true);
			}
		}
	}

	/**
	 * Returns true only when permission is already held. Otherwise it asks, through the rationale
	 * dialog or directly, and returns false. From Android 11 the permission grants this app nothing
	 * and is never granted, and the report lies in private storage, so there it counts as held.
	 */
	private boolean requestFilePermission(){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showFilePermissionDialog();

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST_FILE);


			}
			// Both request paths return false at once, because the user's answer arrives later and
			// does not resume this share.
			return false;
		}else{

			// Permission has already been granted
			return true;

		}
	}

	/**
	 * The dialog cannot be dismissed without pressing OK, and OK makes the same request with the
	 * same request code as the direct path.
	 */
	private void showFilePermissionDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this)
				.setTitle("Invisi-Tag needs permission.")
				.setMessage("Invisi-Tag needs to permission to access device file storage. This is required to back up the app. \n Press \"Allow\" to use this feature.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(FixedJobReportActivity.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_FILE);
					}
				});
		builder.setCancelable(false);
		builder.show();
	}

}
