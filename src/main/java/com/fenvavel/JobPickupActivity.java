/*
 * Runs the pickup scan for one dispatch job, taking tag reads from an RFID reader through
 * handleRFIDMessage or from a barcode scanner through barcodeRead. Both paths mark matching job
 * tags as detected, keep the scanned counter and the colored expandable list in step, and shelve
 * unknown reads in a yellow extras group. Tags of other open dispatch jobs are gathered in
 * otherDispatchJobs. When every job tag is seen, or the user presses pickup, tag-in-job and job
 * records are written and queued for sync. The dialogs that follow lead, through the
 * file-permission check, to the report screen.
 */
package com.fenvavel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.barcode.BarcodeDM77ScannerActivity;
import com.fenvavel.barcode.BarcodeFunctionHelper;
import com.fenvavel.barcode.BarcodeListener;
import com.fenvavel.barcode.BarcodeScanResult;
import com.fenvavel.barcode.BarcodeScanScreenType;
import com.fenvavel.bt.IVTRFIDActivity;
import com.fenvavel.dbo.IVGroup;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.dialog.LeaveDialogHelper;
import com.fenvavel.ui.ExpandableListViewAlertDialog;
import com.fenvavel.ui.FixedTagJobGroupAdapter;
import com.fenvavel.util.PermissionsHelper;
import com.fenvavel.util.ReaderType;
import com.fenvavel.util.ToolBox;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Also acts as the app's current barcode listener between onCreate and onDestroy, so scanner reads
 * arrive in barcodeRead.
 */
public class JobPickupActivity extends IVTRFIDActivity implements BarcodeListener
{
	ExpandableListView listView;
	private IconicAdapter adapter;
	IVTEmployee activeEmployee;
	/**
	 * Job groups from the database, then "Ungrouped Tags", then "Detected Tags - Not in Job" as
	 * the last element. Completion checks, database writes and sorting all skip that last index,
	 * so it has to stay last.
	 */
	private ArrayList<IVGroup> groupsInJob;
	/**
	 * One group per other open dispatch job that holds a detected tag; each group's otherJob
	 * points at that job. The adapter lists these after groupsInJob.
	 */
	private ArrayList<IVGroup> otherDispatchJobs;

	int detectedColor = Color.rgb(0, 128, 0);
	int undetectedColor = Color.rgb(205, 0, 0);
	int extraColor = Color.YELLOW;

	private Chronometer runTime;
	private IVJob selectedJob;
	/**
	 * totalTags is fixed in onCreate; scannedTags grows by one for each job tag seen for the first
	 * time.
	 */
	private int totalTags = 0, scannedTags = 0;
	private TextView scannedNumberText;

	/**
	 * activeEmployee may end up null, so every write that stamps the employee checks for null
	 * first.
	 */
	private void setupActiveEmployee()
	{
		String employeeUUID = getSharedPreferences("FenvavelPrefs", MODE_PRIVATE).getString("employeeUUID", "");
		activeEmployee = myDbHelper.esd.queryForEmployeeByUUID(employeeUUID);
	}

	@Override
	public void handleRFIDMessage(final String rfidNum, int rssi)
	{
		Log.d("RfidReaderlist", "msg rcvd: " + rfidNum);
		IVTag detectedTag = getDetectedTag(rfidNum, groupsInJob);
		IVGroup detectedGroup;
		if(detectedTag != null)
		{
			if(!detectedTag.detected)
			{
				detectedGroup = getDetectedGroup(rfidNum, groupsInJob);
				detectedTag.detected = true;
				// The group turns green only when each of its tags is detected.
				detectedGroup.detected = checkAllTagsDetectedInGroup(detectedGroup);
				scannedTags++;
				setScannedText();
				Collections.sort(detectedGroup.getTagsInGroup(myDbHelper));
				// Sorts every group except the last, so the extras group keeps its index while
				// detected groups can move.
				Collections.sort(groupsInJob.subList(0, groupsInJob.size() - 1));
				adapter.notifyDataSetChanged();
				if(jobComplete())
				{
					// stopThread comes before the write so no further reads arrive while the
					// records are saved.
					stopThread();
					updateJobInDatabase();
					// With no other dispatch jobs found, a plain success dialog is shown;
					// otherwise the yellow dialog offers to pick those up too.
					if(otherDispatchJobs.size() == 0)
					{
						showJobScanCompleteDialog();
					}
					else
					{
						showPostJobYellowDialog(true);
					}
				}
			}
		}
		else
		{
			// A read already in an other-job group does nothing more.
			detectedTag = getDetectedTag(rfidNum, otherDispatchJobs);
			if(detectedTag == null)
			{
				detectedTag = myDbHelper.tagsd.queryForTagByRFID(rfidNum);
				if(detectedTag != null)
				{
					detectedTag.detected = true;
					// One tag may sit in several open dispatch jobs; it is added to the group of
					// each of them.
					ArrayList<IVJob> jobsWithTag = myDbHelper.jobsd.queryForOpenDispatchJobsWithTagRFID(rfidNum);
					for(int ii = 0; ii < jobsWithTag.size(); ii++)
					{
						IVJob job = jobsWithTag.get(ii);
						// Groups are matched by job name, ignoring case, so two jobs whose names
						// differ only in case share one group.
						detectedGroup = getDetectedOtherGroup(job.jobName, otherDispatchJobs);
						if(detectedGroup == null)
						{
							detectedGroup = new IVGroup(-1, job.jobName);
							detectedGroup.tagsInGroup.add(detectedTag);
							detectedGroup.otherJob = job;
							otherDispatchJobs.add(detectedGroup);
							adapter.notifyDataSetChanged();
						}
						else
						{
							detectedGroup.tagsInGroup.add(detectedTag);
							adapter.notifyDataSetChanged();
						}
					}
				}
				else
				{
					// No record matches this RFID, so a placeholder tag is built with the RFID as
					// both name and number.
					detectedTag = new IVTag(-1, rfidNum, rfidNum, "", 0);
					// Flagged detected like every tag of the extras group, so a repeat read is not counted
					detectedTag.detected = true;
					groupsInJob.get(groupsInJob.size() - 1).getTagsInGroup(myDbHelper).add(detectedTag);
				}
				adapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps the screen on during a scan.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.reader_list);

		setupReadRangeBar();

		listView = (ExpandableListView) findViewById(R.id.listView);
		gs = (GlobalState) this.getApplication();
		myDbHelper = gs.getDbHelper();
		Bundle extras = getIntent().getExtras();
		// The starting intent must carry the job's row id under "_id".
		long selectedJobID = extras.getLong("_id");
		selectedJob = myDbHelper.jobsd.queryForJob(selectedJobID);
		groupsInJob = myDbHelper.groupds.queryForGroupsInJob(selectedJob);
		otherDispatchJobs = new ArrayList<IVGroup>();
		for(IVGroup group : groupsInJob)
		{
			// Each group gets only the tags it holds within this job.
			ArrayList<IVTag> tags = myDbHelper.tagsd.queryForTagsInGroupInJob(group, selectedJob);
			group.setTagsInGroup(tags);
		}
		IVGroup not_in_group = new IVGroup(-1, "Ungrouped Tags");
		not_in_group.setTagsInGroup(myDbHelper.tagsd.queryForTagsNotInAnyGroupInJob(selectedJob));
		groupsInJob.add(not_in_group);
		scannedNumberText = (TextView) findViewById(R.id.textViewScanNumber);
		runTime = (Chronometer) findViewById(R.id.chronometerRunTime);
		totalTags = 0;
		scannedTags = 0;
		// The count covers the job groups and the ungrouped tags; the extras group is added after
		// this loop, so it never counts. Example: groups of 2 and 3 tags plus 1 ungrouped tag give
		// "Scanned: 0 / 6".
		for(int ii = 0; ii < groupsInJob.size(); ii++)
		{
			totalTags += groupsInJob.get(ii).getTagsInGroup(myDbHelper).size();
		}
		setScannedText();

		Button pickup = (Button) findViewById(R.id.button_pickup);
		pickup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With nothing scanned, only the no-pickup notice is shown and nothing is written.
				if(0 != scannedTags)
				{
					if(otherDispatchJobs.size() == 0)
					{
						showHalfJobCompleteDialog();
					}
					else
					{
						// The dialog reports either full detection or a forced end, depending on
						// whether every job tag is already seen.
						showPostJobYellowDialog(jobComplete());
					}
					// show() returns at once, so the records are written before the user can
					// confirm the dialog.
					updateJobInDatabase();
				}
				else
				{
					showNoPickupDialog();
				}
			}
		});

		Button exit = (Button) findViewById(R.id.button_cancel);
		exit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// Must be added last; jobComplete, updateJobInDatabase, the sorts and the adapter's yellow
		// coloring all treat the final groupsInJob index as this group.
		IVGroup detected_extra = new IVGroup(-1, "Detected Tags - Not in Job");
		ArrayList<IVTag> tags = new ArrayList<IVTag>();
		detected_extra.setTagsInGroup(tags);
		groupsInJob.add(detected_extra);
		adapter = new IconicAdapter();
		listView.setAdapter(adapter);
		int count = adapter.getGroupCount();
		// Expands every group, including the extras group and any other-job groups present now.
		for(int position = 0; position < count; position++)
		{
			listView.expandGroup(position);
		}

		ToolBox.setGroupIndicatorToRight(this, listView);
		setupActiveEmployee();
		runTime.start();

		Button bcbutton = (Button) findViewById(R.id.buttonBarcode);
		// The barcode screen only opens with a barcode reader; it receives the current counts and
		// the dispatch screen type as an ordinal.
		if(readerType == ReaderType.BARCODE)
		{
			bcbutton.setEnabled(true);
			bcbutton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent scanView = new Intent(JobPickupActivity.this, BarcodeDM77ScannerActivity.class);
					scanView.putExtra("StartingNumber1", scannedTags);
					scanView.putExtra("StartingNumber2", totalTags);
					scanView.putExtra("ScanScreen", BarcodeScanScreenType.BARCODE_SCAN_SCREEN_TYPE_DISPATCH.ordinal());
					JobPickupActivity.this.startActivity(scanView);
				}
			});
		}
		else
		{
			bcbutton.setEnabled(false);
		}

		// Registers this activity for scanner reads; onDestroy clears it again.
		gs.setCurrentBarcodeListener(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		gs.setCurrentBarcodeListener(null);
	}

	private void setScannedText()
	{
		scannedNumberText.setText("Scanned: " + scannedTags + " / " + totalTags);
	}

	@Override
	public void deviceConnected()
	{
		showConnectionSuccessfullDialog();
	}

	/**
	 * Scans every group without stopping early, so when one RFID appears more than once the last
	 * match is returned.
	 */
	private IVTag getDetectedTag(String rfidNum, ArrayList<IVGroup> groups)
	{
		IVTag tagToDetect = null;
		for(int ii = 0; ii < (groups.size()); ii++)
		{
			for(int jj = 0; jj < (groups.get(ii)).getTagsInGroup(myDbHelper).size(); jj++)
			{
				if(((groups.get(ii)).getTagsInGroup(myDbHelper).get(jj)).rfidNumber.equals(rfidNum))
				{
					tagToDetect = (groups.get(ii)).getTagsInGroup(myDbHelper).get(jj);
				}
			}
		}
		return tagToDetect;
	}

	/**
	 * Same scan as getDetectedTag, returning the group that holds the last match.
	 */
	private IVGroup getDetectedGroup(String rfidNum, ArrayList<IVGroup> groups)
	{
		IVGroup groupToDetect = null;
		for(int ii = 0; ii < (groups.size()); ii++)
		{
			for(int jj = 0; jj < (groups.get(ii)).getTagsInGroup(myDbHelper).size(); jj++)
			{
				if(((groups.get(ii)).getTagsInGroup(myDbHelper).get(jj)).rfidNumber.equals(rfidNum))
				{
					groupToDetect = groups.get(ii);
				}
			}
		}
		return groupToDetect;
	}

	private IVGroup getDetectedOtherGroup(String job_name, ArrayList<IVGroup> jobs)
	{
		for(int jj = 0; jj < jobs.size(); jj++)
		{
			if(jobs.get(jj).name.equalsIgnoreCase(job_name))
			{
				return jobs.get(jj);
			}
		}
		return null;
	}

	/**
	 * An empty group counts as fully detected.
	 */
	private boolean checkAllTagsDetectedInGroup(IVGroup grp)
	{
		boolean detected = true;
		for(int jj = 0; jj < grp.getTagsInGroup(myDbHelper).size(); jj++)
		{
			if(!grp.getTagsInGroup(myDbHelper).get(jj).detected)
			{
				detected = false;
			}
		}
		return detected;
	}

	/**
	 * Shows groupsInJob first and then otherDispatchJobs as a single list. A position at or above
	 * groupsInJob.size() is shifted down into otherDispatchJobs; with 4 job groups and 2 other
	 * jobs there are 6 groups, and position 5 maps to otherDispatchJobs.get(1).
	 */
	class IconicAdapter extends BaseExpandableListAdapter
	{

		public IconicAdapter()
		{
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			Object child;

			if(groupPosition < groupsInJob.size())
			{
				IVGroup curr = groupsInJob.get(groupPosition);
				ArrayList<IVTag> currentList = curr.getTagsInGroup(myDbHelper);
				child = currentList.get(childPosition);
			}
			else
			{
				IVGroup curr = otherDispatchJobs.get(groupPosition - groupsInJob.size());
				ArrayList<IVTag> currentList = curr.getTagsInGroup(myDbHelper);
				child = currentList.get(childPosition);
			}
			return child;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			IVTag tag = (IVTag) getChild(groupPosition, childPosition);

			if(convertView == null)
			{
				LayoutInflater inflator = getLayoutInflater();
				convertView = inflator.inflate(R.layout.child_layout, null);
			}

			TextView tvChildName = null;
			tvChildName = (TextView) convertView.findViewById(R.id.tvChildName);
			tvChildName.setTextColor(Color.BLACK);
			tvChildName.setText("   " + tag.name);

			TextView tvChildRFID = null;
			tvChildRFID = (TextView) convertView.findViewById(R.id.tvChildRFID);
			// Barcode readers show the tag's barcode; RFID readers show its RFID number.
			if(readerType == ReaderType.BARCODE)
			{
				tvChildRFID.setText("Barcode: " + tag.barcode);
			}
			else
			{
				tvChildRFID.setText("   " + tag.rfidNumber);
			}

			// The extras group and every other-job group are yellow; job tags are green once
			// detected and red until then.
			if(groupPosition < groupsInJob.size())
			{
				if(groupPosition == groupsInJob.size() - 1)
				{
					convertView.setBackgroundColor(extraColor);
				}
				else if(tag.detected)
				{
					convertView.setBackgroundColor(detectedColor);
				}
				else
				{
					convertView.setBackgroundColor(undetectedColor);
				}
			}
			else
			{
				convertView.setBackgroundColor(extraColor);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			int count;
			if(groupPosition < groupsInJob.size())
			{
				IVGroup curr = groupsInJob.get(groupPosition);
				ArrayList<IVTag> currentList = curr.getTagsInGroup(myDbHelper);
				count = currentList.size();
			}
			else
			{
				IVGroup curr = otherDispatchJobs.get(groupPosition - groupsInJob.size());
				ArrayList<IVTag> currentList = curr.getTagsInGroup(myDbHelper);
				count = currentList.size();
			}
			return count;
		}

		@Override
		public IVGroup getGroup(int groupPosition)
		{
			IVGroup grp;
			if(groupPosition < groupsInJob.size())
			{
				grp = groupsInJob.get(groupPosition);
			}
			else
			{
				grp = otherDispatchJobs.get(groupPosition - groupsInJob.size());
			}
			return grp;
		}

		@Override
		public int getGroupCount()
		{
			return groupsInJob.size() + otherDispatchJobs.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			String groupName = getGroup(groupPosition).name;

			if(convertView == null)
			{
				LayoutInflater inflator = getLayoutInflater();
				convertView = inflator.inflate(R.layout.group_layout, null);
			}

			TextView tvGroupName = null;
			tvGroupName = (TextView) convertView.findViewById(R.id.tvGroup);
			tvGroupName.setTextColor(Color.BLACK);
			tvGroupName.setText(groupName);

			// Group rows follow the same coloring, using the group's detected flag, which is set
			// only when all its tags are seen.
			if(groupPosition < groupsInJob.size())
			{
				if(groupPosition == groupsInJob.size() - 1)
				{
					convertView.setBackgroundColor(extraColor);
				}
				else if((groupsInJob.get(groupPosition)).detected)
				{
					convertView.setBackgroundColor(detectedColor);
				}
				else
				{
					convertView.setBackgroundColor(undetectedColor);
				}
			}
			else
			{
				convertView.setBackgroundColor(extraColor);
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}
	}

	/**
	 * Returns the text and counts for the scanner screen, or null when a job tag is scanned again.
	 */
	@Override
	public BarcodeScanResult barcodeRead(String barcode)
	{
		int groupPos = -1, tagPos = -1;
		// As with RFID reads, the last tag in groupsInJob with this barcode wins. The search
		// includes the extras group, so a tag already shelved there is found again and returns
		// null.
		for(int ii = 0; ii < groupsInJob.size(); ii++)
		{
			for(int jj = 0; jj < groupsInJob.get(ii).getTagsInGroup(myDbHelper).size(); jj++)
			{
				IVTag t = groupsInJob.get(ii).getTagsInGroup(myDbHelper).get(jj);
				String bc = t.barcode;
				if(bc.equals(barcode))
				{
					groupPos = ii;
					tagPos = jj;
				}
			}
		}

		BarcodeScanResult result;

		if(groupPos != -1)
		{
			IVTag tag = groupsInJob.get(groupPos).getTagsInGroup(myDbHelper).get(tagPos);
			if(!tag.detected)
			{
				tag.detected = true;
				groupsInJob.get(groupPos).detected = checkAllTagsDetectedInGroup(groupsInJob.get(groupPos));
				scannedTags++;
				setScannedText();
				// Same bookkeeping as an RFID hit: mark, recheck the group, count, sort all but
				// the extras group, redraw.
				Collections.sort(groupsInJob.get(groupPos).getTagsInGroup(myDbHelper));
				Collections.sort(groupsInJob.subList(0, groupsInJob.size() - 1));
				adapter.notifyDataSetChanged();

				String toDisplay = "Tag Scanned: " + tag.name + "\nBarcode Scanned: " + tag.barcode;
				result = new BarcodeScanResult(toDisplay, scannedTags, totalTags);
				BarcodeFunctionHelper.playBarcodeScannedSound(this);

				// The result is built before the completion check, so the scanner screen still
				// gets the final counts.
				if(jobComplete())
				{
					stopThread();
					updateJobInDatabase();
					if(otherDispatchJobs.size() == 0)
					{
						showJobScanCompleteDialog();
					}
					else
					{
						showPostJobYellowDialog(true);
					}
				}
			}
			else
			{
				// It's already been scanned
				result = null;
			}
		}
		else
		{
			// Unlike an RFID read, a known tag outside the job goes to the extras group and is not
			// matched against other dispatch jobs.
			IVTag tag = myDbHelper.tagsd.queryForTagByBarcode(barcode);
			if(tag != null)
			{
				tag.detected = true;
				groupsInJob.get(groupsInJob.size() - 1).getTagsInGroup(myDbHelper).add(tag);
				String toDisplay = "Scanned Tag not in job: " + tag.name + "\nBarcode Scanned: " + tag.barcode;
				result = new BarcodeScanResult(toDisplay, scannedTags, totalTags);
				BarcodeFunctionHelper.playBarcodeScannedSound(this);
			}
			else
			{
				// No sound is played for an unknown barcode.
				String toDisplay = "Unassigned barcode: " + barcode;
				result = new BarcodeScanResult(toDisplay, scannedTags, totalTags);
			}
			adapter.notifyDataSetChanged();
		}

		return result;
	}

	/**
	 * Skips only the extras group, so ungrouped tags must be seen as well. A job with no tags
	 * counts as complete.
	 */
	private boolean jobComplete()
	{
		for(int ii = 0; ii < groupsInJob.size() - 1; ii++)
		{
			for(int jj = 0; jj < groupsInJob.get(ii).getTagsInGroup(myDbHelper).size(); jj++)
			{
				if(!(groupsInJob.get(ii).getTagsInGroup(myDbHelper).get(jj).detected))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only detected tags are written; records of tags not seen keep their values. Each detected
	 * tag gets the same timestamp as its end date and sync time, and isClean false.
	 */
	private void updateJobInDatabase()
	{
		long now = System.currentTimeMillis();
		for(int ii = 0; ii < groupsInJob.size() - 1; ii++)
		{
			for(int jj = 0; jj < groupsInJob.get(ii).getTagsInGroup(myDbHelper).size(); jj++)
			{
				IVTag currentTag = groupsInJob.get(ii).getTagsInGroup(myDbHelper).get(jj);
				// The record is looked up by the tag's cloud UUID and the job's cloud UUID.
				IVTagInJob currentTij = myDbHelper.tijsd.queryForTagInJobByForeignUUIDs(currentTag.cloudUUID,
						selectedJob.cloudUUID);
				if(currentTag.detected)
				{
					currentTij.detected = currentTag.detected;
					currentTij.endDate = now;
					currentTij.syncTimestamp = now;
					currentTij.isClean = false;
					if(activeEmployee != null)
					{
						currentTij.pickedUpEmployeeName = activeEmployee.employeeName;
						currentTij.pickedUpEmployeeUUID = activeEmployee.cloudUUID;
					}
					myDbHelper.tijsd.updateTagInJob(currentTij);
				}
			}
		}
		// The employee is written onto the job on every call, whether the job is complete or not.
		if(activeEmployee != null)
		{
			selectedJob.employeeName = activeEmployee.employeeName;
			selectedJob.employeeUUID = activeEmployee.cloudUUID;
			myDbHelper.jobsd.updateJob(selectedJob);
		}
		// The end time is set only when every job tag is detected; a forced end through the pickup
		// button leaves it unset.
		if(jobComplete())
		{
			selectedJob.jobEndTime = now;
			selectedJob.syncTimestamp = now;
			selectedJob.isClean = false;
			myDbHelper.jobsd.updateJob(selectedJob);
		}

		// The job is queued on every call; sync itself starts later from the dialog handlers.
		gs.getHybridJobSyncer().addJobToQueue(selectedJob);
	}

	/**
	 * Runs only when the user accepts the yellow dialog. Writes the detected tags of each other
	 * job, then closes that job if all its tag-in-job records read as detected.
	 */
	private void updateOtherJobsInDatabase()
	{
		long now = System.currentTimeMillis();
		for(int ii = 0; ii < otherDispatchJobs.size(); ii++)
		{
			IVJob curr = otherDispatchJobs.get(ii).otherJob;
			for(int jj = 0; jj < otherDispatchJobs.get(ii).getTagsInGroup(myDbHelper).size(); jj++)
			{
				IVTag currentTag = otherDispatchJobs.get(ii).getTagsInGroup(myDbHelper).get(jj);
				IVTagInJob currentTij = myDbHelper.tijsd.queryForTagInJobByForeignUUIDs(currentTag.cloudUUID,
						curr.cloudUUID);
				if(currentTag.detected)
				{
					currentTij.detected = true;
					currentTij.endDate = now;
					currentTij.syncTimestamp = now;
					currentTij.isClean = false;
					if(activeEmployee != null)
					{
						currentTij.pickedUpEmployeeName = activeEmployee.employeeName;
						currentTij.pickedUpEmployeeUUID = activeEmployee.cloudUUID;
					}
					myDbHelper.tijsd.updateTagInJob(currentTij);
				}
			}
			boolean allDetected = true;
			// The check covers every record of that job, not just the tags scanned here, so a job
			// with unseen tags stays open.
			ArrayList<IVTagInJob> allTagsInJob = curr.getTagsInJob(myDbHelper);
			for(int aa = 0; aa < allTagsInJob.size(); aa++)
			{
				if(!allTagsInJob.get(aa).detected)
				{
					allDetected = false;
					break;
				}
			}

			if(allDetected)
			{
				// The employee is written only when the job closes, unlike updateJobInDatabase.
				if(activeEmployee != null)
				{
					curr.employeeName = activeEmployee.employeeName;
					curr.employeeUUID = activeEmployee.cloudUUID;
					myDbHelper.jobsd.updateJob(curr);
				}
				curr.jobEndTime = now;
				curr.syncTimestamp = now;
				curr.isClean = false;
				myDbHelper.jobsd.updateJob(curr);
			}

			// Each other job is queued whether or not it closed.
			gs.getHybridJobSyncer().addJobToQueue(curr);
		}
	}

	/**
	 * Any result coming back to this screen ends it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the write-file request is handled here. A grant writes the file; a refusal still
		// opens the report without it.
		if(requestCode != PermissionsHelper.MY_PERMISSIONS_REQUEST_WRITE_FILE)
		{
			return;
		}

		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			createOutputFile();
		}
		else
		{
			moveToReportView(null);
		}
	}

	private void createOutputFile()
	{
		try
		{
			// The dispatch job's output goes to a file whose path is passed to the report.
			File out = ToolBox.outputDispatchJobToFile(selectedJob, myDbHelper);
			moveToReportView(out);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// As when the permission is refused, the report opens without an output file
			moveToReportView(null);
		}
	}

	/**
	 * The report gets the job's row id and, if present, the file's absolute path; this screen then
	 * finishes, so back does not return to the scan.
	 */
	private void moveToReportView(File out)
	{
		Intent report = new Intent(getBaseContext(), JobReportActivity.class);
		report.putExtra("_id", selectedJob.rowId);
		if(out != null)
		{
			report.putExtra("filename", out.getAbsolutePath());
		}
		startActivity(report);
		finish();
	}

	public void showJobScanCompleteDialog()
	{
		// The date and time go into the title; the dialog can't be cancelled, so the user must
		// confirm to move on.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy 'at' HH:mm:ss Z");
		String currentDateAndTime = sdf.format(new Date());
		SweetAlertDialog dialog = new SweetAlertDialog(JobPickupActivity.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(
				"All tags of " + selectedJob.jobName + " were detected on " + currentDateAndTime + ".").setConfirmClickListener(
				new SweetAlertDialog.OnSweetClickListener()
				{
					public void onClick(SweetAlertDialog alert)
					{
						gs.getHybridJobSyncer().startSync();
						// When this returns true the file is written at once. Otherwise nothing
						// more happens here, and the outcome arrives in
						// onRequestPermissionsResult.
						if(PermissionsHelper.requestFilePermission(JobPickupActivity.this))
						{
							createOutputFile();
						}
					}

				});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Shown by the pickup button when no other dispatch jobs were found, whether or not every job
	 * tag was seen.
	 */
	private void showHalfJobCompleteDialog()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy 'at' HH:mm:ss Z");
		String currentDateAndTime = sdf.format(new Date());
		SweetAlertDialog dialog = new SweetAlertDialog(JobPickupActivity.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText("Job Pickup")
				.setContentText("Job: " + selectedJob.jobName + " force ended on: " + currentDateAndTime + ".").setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener()
						{
							public void onClick(SweetAlertDialog alert)
							{
								gs.getHybridJobSyncer().startSync();
								if(PermissionsHelper.requestFilePermission(JobPickupActivity.this))
								{
									createOutputFile();
								}
							}
						});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Only dismisses itself; the user stays on the scan screen.
	 */
	private void showNoPickupDialog()
	{
		SweetAlertDialog dialog = new SweetAlertDialog(JobPickupActivity.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText("Job Pickup")
				.setContentText("No tags have been picked up!").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
				{
					public void onClick(SweetAlertDialog alert)
					{
						alert.dismissWithAnimation();
					}
				});
		dialog.setCancelable(false);
		dialog.show();
	}

	private void showPostJobYellowDialog(boolean allScanned)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy 'at' HH:mm:ss Z");
		String currentDateAndTime = sdf.format(new Date());
		// The first line reports full detection or a forced end; the question about the other jobs
		// always follows.
		String warningMessage = allScanned ? "All tags of " + selectedJob.jobName + " were detected on " + currentDateAndTime + "."
				: "Job: " + selectedJob.jobName + " force ended on: " + currentDateAndTime + ".";
		warningMessage += "\r\nOther tags in dispatch jobs detected. Do you want to pick up those as well?";

		View xExtensionView = getLayoutInflater().inflate(R.layout.dialog_show_yellow, null);
		ExpandableListView xListView = (ExpandableListView) xExtensionView.findViewById(R.id.listViewYellow);
		// The embedded list shows the other-job groups gathered during the scan.
		FixedTagJobGroupAdapter xAdapter = new FixedTagJobGroupAdapter(otherDispatchJobs, 0,
				getLayoutInflater(), myDbHelper);
		xAdapter.setChildTextSize(14);
		xAdapter.setGroupTextSize(18);
		xListView.setAdapter(xAdapter);

		// "No" leaves the other jobs untouched but still syncs and goes on to the report.
		DialogInterface.OnClickListener nlistener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				gs.getHybridJobSyncer().startSync();
				if(PermissionsHelper.requestFilePermission(JobPickupActivity.this))
				{
					createOutputFile();
				}
			}
		};
		DialogInterface.OnClickListener ylistener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The other jobs are written before sync starts, so their changes are in the
				// records when sync runs.
				updateOtherJobsInDatabase();
				gs.getHybridJobSyncer().startSync();
				if(PermissionsHelper.requestFilePermission(JobPickupActivity.this))
				{
					createOutputFile();
				}
			}
		};
		ExpandableListViewAlertDialog dialog = new ExpandableListViewAlertDialog(this, xExtensionView, "Yes", "No",
				xListView, ylistener, nlistener, "Extra Tags Detected.", warningMessage);
		dialog.show();
	}

	@Override
	public void onBackPressed()
	{
		// After any scan the leave notice is shown instead of closing, so scanned progress is not
		// dropped silently.
		if(scannedTags > 0)
		{
			LeaveDialogHelper.showLeaveNotification(this);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		// The toolbar home button follows the same rule as the back button.
		case android.R.id.home:
			if(scannedTags > 0)
			{
				LeaveDialogHelper.showLeaveNotification(this);
			}
			else
			{
				finish();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
