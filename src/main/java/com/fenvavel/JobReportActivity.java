package com.fenvavel;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.sync.SyncTask;
import com.fenvavel.sync.SyncType;
import com.fenvavel.ui.FenvavelActivity;
import com.fenvavel.ui.JobReportAdapter;
import com.fenvavel.util.PermissionsHelper;
import com.fenvavel.util.ToolBox;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Report screen for one dispatch job: its name, start and end, and a row per tag with its dates
 * and billed hours, plus a report file that can be shared once it exists.
 */
public class JobReportActivity extends FenvavelActivity {

	private ArrayList<IVTagInJob> tagsInJob;

	private DataBaseHelper myDbHelper;

	IVJob selectedJob;

	/**
	 * The log file the pickup screen wrote, or empty. Without one, the report file is built here.
	 */
	private String fileName;

	private File reportFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent returnIntent=new Intent();
		// The result code is set before anything else, so the caller receives 1 however this
		// screen is closed.
		setResult(1,returnIntent);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_job_report);

		Intent intent=getIntent();
		// The launching intent must carry the job's row id under "_id". "filename" is optional.
		long jobId=intent.getLongExtra("_id", -1L);
		fileName=intent.getStringExtra("filename");

		myDbHelper = ((GlobalState)getApplication()).getDbHelper();
		selectedJob = myDbHelper.jobsd.queryForJob(jobId);

		tagsInJob = myDbHelper.tijsd.queryForTagsInJob(selectedJob);
		int totalTags = tagsInJob.size();

		// Header row for the list; the adapter draws position 0 as the column titles.
		tagsInJob.add(0,new IVTagInJob());

		JobReportAdapter adapter=new JobReportAdapter(getLayoutInflater(),this, R.id.des,tagsInJob,myDbHelper);
		ListView lv=(ListView) findViewById(R.id.informationList);
		lv.setAdapter(adapter);

		SimpleDateFormat fmt = new SimpleDateFormat ("MM-dd-yyyy HH:mm", Locale.getDefault());
		String startDate = fmt.format(new Date(selectedJob.jobStartTime));
		// An end time of 0 means the job is still open.
		String endDate = selectedJob.jobEndTime != 0 ? fmt.format(new Date(selectedJob.jobEndTime)) : "In Progress";

		((TextView)findViewById(R.id.textViewJobName)).setText(selectedJob.jobName);
		((TextView)findViewById(R.id.textViewDate)).setText(startDate);
		((TextView)findViewById(R.id.textViewEndDate)).setText(endDate);
		((TextView)findViewById(R.id.textViewTotal)).setText(totalTags+"");
	}

	private MenuItem sendReportButton;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.fixed_report_menu, menu);

		sendReportButton=menu.findItem(R.id.sendReport);
		// Share stays disabled until the report file exists. Generation starts here, so
		// sendReportButton is already set when onPostExecute enables it.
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
		SyncTask syncTask = new SyncTask(JobReportActivity.this,myDbHelper,SyncType.NORMAL,null);
		syncTask.login();
	}

	private void shareReport() {

		// Sharing goes ahead only if write permission is already granted. Otherwise a request is
		// made and the user must choose Share again.
		if(PermissionsHelper.requestFilePermission(this)) {

			try {

				// The authority must match the FileProvider declared for the app, and its paths must
				// cover the reports folder, or getUriForFile throws IllegalArgumentException.
				Uri fileLocation = FileProvider.getUriForFile(this, "com.fenvavel.my.package.name.provider", reportFile);

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, fileLocation);
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, "Share your data with..."));

			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			}
		}
	}

	private class CreateReportFile extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			// reportFile is assigned on the worker thread. shareReport reads it only after the
			// button has been enabled.
			if(fileName != null && fileName.length() > 0) {
				reportFile=new File(fileName);
				return reportFile.exists();
			}

			try {
				// Null when external storage is not mounted.
				reportFile=ToolBox.outputDispatchJobToTempFile(selectedJob,myDbHelper);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return reportFile != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// If there is no file, Share stays disabled for the life of this menu.
			if(result){
				sendReportButton.setEnabled(true);
			}
		}
	}

}
