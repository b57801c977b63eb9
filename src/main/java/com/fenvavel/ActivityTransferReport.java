/*
 * Shows the outcome of one location transfer: the location from the intent's _id extra, the tags
 * moved under the transferUUID extra, and the tags already recorded at that location. onCreate
 * splits all tags into those two groups by comparing history and location UUIDs, binds them to one
 * expandable list, and binds the location changes held in ActivityLocationTransfer's static list
 * to a second. The menu offers a sync and a send-report action, which onCreateOptionsMenu
 * disables.
 */
package com.fenvavel;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTLocationHistory;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.objects.LocationChange;
import com.fenvavel.sync.SyncTask;
import com.fenvavel.sync.SyncType;
import com.fenvavel.ui.FenvavelActivity;
import com.fenvavel.ui.TransferExpandableListView;
import com.fenvavel.ui.TransferJobReportExpandableListViewAdapter;
import com.fenvavel.util.ReaderType;
import com.fenvavel.util.ToolBox;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ActivityTransferReport extends FenvavelActivity {

	private DataBaseHelper myDbHelper;
	private ExpandableListView reportExpandableListView;
	private ExpandableListView expandableListViewJobTransfer;
	
	/**
	 * Taken from ActivityLocationTransfer's static field rather than loaded here, so that screen
	 * must have filled it before this one opens.
	 */
	private ArrayList<LocationChange> locationChanges;
	
	private MenuItem sendReportButton;
	private File outputFile;
	
	IVTLocation selectedLocation;
	
	private ArrayList<IVTag> tagsInTransfer;
	private ArrayList<IVTag> tagsAlreadyAtjob;
	private HashMap<String, IVTag> tagLookup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_transfer_report);
		
		// getExtras() must be non-null, and both _id and transferUUID come from the launching
		// intent.
		long locId = getIntent().getExtras().getLong("_id");
		String transferUUID = getIntent().getExtras().getString("transferUUID");
		
		GlobalState gs = (GlobalState)getApplication();
		myDbHelper = gs.getDbHelper();

		selectedLocation = myDbHelper.dataSourceLocation.queryById(locId);

		ArrayList<IVTag> tags = myDbHelper.tagsd.queryForAllTags();
		
		ArrayList<IVTLocationHistory> histories = myDbHelper.dataSourceLocationHistory.queryByTransferUUID(transferUUID);
		
		tagsInTransfer = new ArrayList<IVTag>();
		tagsAlreadyAtjob = new ArrayList<IVTag>();
		
		locationChanges = ActivityLocationTransfer.locationChanges;

		
		// A tag whose cloudUUID matches any history row of this transfer goes to tagsInTransfer.
		// Otherwise it counts as already at the job when its latest location is the selected one,
		// and any other tag is left out. A tag in the transfer is never also listed as already
		// there. Every tag is compared with every history row.
		for (int i = 0; i < tags.size(); i++) {
			
			IVTag nextTag = tags.get(i);
			
			boolean transferTag = false;
			
			for (int u = 0; u < histories.size(); u++) {
				
				if (histories.get(u).tagUUID.equals(nextTag.cloudUUID)){
					transferTag = true;
					break;
				}
			}
			
			if (transferTag){
				tagsInTransfer.add(nextTag);
			} else if (selectedLocation.cloudUUID.equals(nextTag.latestLocationUUID)){
				// add the tag as already at the job location
				tagsAlreadyAtjob.add(nextTag);
			}		
			
		}
		
		// Report expandable list view 
		reportExpandableListView = (ExpandableListView) findViewById(R.id.informationList);
		// The third list passed is always empty here. Group 0 is expanded after binding so its
		// tags show at once.
		TransferExpandableListView reportExpandableListViewAdapter = new TransferExpandableListView(tagsAlreadyAtjob, tagsInTransfer, new ArrayList<IVTag>(), this);
		reportExpandableListView.setAdapter(reportExpandableListViewAdapter);
		ToolBox.setGroupIndicatorToRight(this, reportExpandableListView);
		reportExpandableListView.expandGroup(0);
		
		// Job transfer expandable list view
		expandableListViewJobTransfer = (ExpandableListView) findViewById(R.id.expandableListViewJobTransfer);
		
		// The reader type is fixed to BLUETOOTH for this adapter.
		TransferJobReportExpandableListViewAdapter jobExpandableListViewAdapter = new TransferJobReportExpandableListViewAdapter(locationChanges, this, ReaderType.BLUETOOTH);
		
		expandableListViewJobTransfer.setAdapter(jobExpandableListViewAdapter);
		ToolBox.setGroupIndicatorToRight(this, expandableListViewJobTransfer);
		
		// set the title image
		ImageView imageViewGreenTag = (ImageView) findViewById(R.id.imageViewGreenTag);
		imageViewGreenTag.setImageDrawable(getResources().getDrawable(R.drawable.headertag));
		
		// The date shown is the time the screen opened, as month-day-year followed by 24-hour
		// time, not a time read from the transfer.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm", Locale.getDefault());
		String dateString = sdf.format(new Date(System.currentTimeMillis()));
		
		TextView textViewJobName = (TextView) findViewById(R.id.textViewJobName);
		TextView textViewDate = (TextView) findViewById(R.id.textViewDate);
		TextView textViewTotal = (TextView)findViewById(R.id.textViewTotal);
		
		textViewJobName.setText(selectedLocation.locationName);
		textViewDate.setText(dateString);
		// Counts history rows for the transfer, not the tags matched above, so a history row whose
		// tag UUID has no local tag still adds to the total.
		textViewTotal.setText(histories.size() + "");
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fixed_report_menu, menu);
		
		sendReportButton = menu.findItem(R.id.sendReport);
		sendReportButton.setEnabled(false); // sending the report stays disabled
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.sendReport:
				sendReportEmail();
				return true;
			case R.id.syncButton:
				startSync();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void startSync() {

		// The sync starts with login(), using the NORMAL type and a null last argument.
		new SyncTask(this, myDbHelper, SyncType.NORMAL, null).login();
	}
	
	private void sendReportEmail() {

		// Builds an email intent with the report file attached as a content URI rather than a file
		// path.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "example@example.com" });
		i.putExtra(Intent.EXTRA_SUBJECT, "Invisi-Tag Report");
		i.putExtra(Intent.EXTRA_TEXT, "");

		// the attachment
		i.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(ActivityTransferReport.this, getApplicationContext().getPackageName() + ".my.package.name.provider", outputFile));

		// Lets the chosen app read the FileProvider URI; the authority built above must match a
		// provider declared by the app.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		startActivity(Intent.createChooser(i, "Send email..."));
	}
}
