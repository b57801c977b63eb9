/*
 * Runs an RFID pickup scan for one job: it loads the job's groups and tags, marks each tag as it
 * is read, and puts reads that don't belong to the job into extra groups shown below the job's
 * own. One list, groupsInJob, holds everything and is split at otherJobIndex. Before it are the
 * job's groups plus an "Ungrouped Tags" group. From it on are groups named after other jobs, then
 * "Detected Tags - Not in Job" and, last, "Unassigned RFID Tags". handleRFIDMessage fills that
 * list; the adapter, the completion checks and the report writer read it by those positions, and
 * the end dialogs lead to createJobInstanceReport and then the report screen.
 */
package com.fenvavel;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.bt.IVTRFIDActivity;
import com.fenvavel.dbo.IVGroup;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVJobInstance;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.dbo.IVTagInJobInstance;
import com.fenvavel.dialog.LeaveDialogHelper;
import com.fenvavel.ui.ExpandableListViewAlertDialog;
import com.fenvavel.ui.FixedTagJobGroupAdapter;
import com.fenvavel.util.ToolBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class FixedJobPickupGroupsYellow extends IVTRFIDActivity {

	/**
	 * Request code checked in onActivityResult; a result for it closes this screen.
	 */
	private static int SHOW_REPORT = 10;
	/**
	 * Request code sent with the storage permission request in showFilePermissionsDialog.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_FILE = 1;
	private FixedTagJobGroupAdapter adapter;
	RecyclerView.LayoutManager layoutManager;

	/**
	 * Counts only tags of the groups below otherJobIndex. scannedTags grows once per newly read
	 * job tag, and both show as "Scanned: scannedTags / totalTags".
	 */
	private int totalTags = 0;
	private int scannedTags = 0;
	/**
	 * Set once the setup password is entered correctly and never cleared, so later long presses go
	 * straight to the add or remove dialog.
	 */
	private boolean isAuthenticated;
	/**
	 * First position after the job's own groups. It is fixed after onCreate, because other-job
	 * groups are inserted at this index, which moves only the groups after it.
	 */
	int otherJobIndex;

	private ExpandableListView expandableListView;

	private ArrayList<IVGroup> groupsInJob;
	private TextView scannedNumberText;
	private Chronometer runTime;

	private IVJob selectedJob;
	/**
	 * Set by createJobInstanceReport; moveToReportView reads its cloud UUID, so the report must be
	 * written first.
	 */
	private IVJobInstance createdJobInstance;

	IVTEmployee activeEmployee;


	/**
	 * Looks up the employee whose UUID is stored in the app preferences. The result may be null;
	 * createJobInstanceReport and removeTagFromJob check for that before copying employee fields.
	 */
	private void setupActiveEmployee() {
		SharedPreferences settings = getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE);
		String activeEmployeeUUID = settings.getString("employeeUUID", "");
		activeEmployee = this.myDbHelper.esd.queryForEmployeeByUUID(activeEmployeeUUID);
	}


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each new screen starts unauthenticated, so the first add or remove asks for the
		// password.
		isAuthenticated = false;

		// Keeps the display on while the scan runs, so the screen does not lock between reads.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.reader_list);

        expandableListView = (ExpandableListView) findViewById(R.id.listView);
        expandableListView.setOnItemLongClickListener(new ExpandableListView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                // The id is a packed position. Only child rows, which are tags, act on a long
                // press; group rows return false so the default handling goes on.
                int type = ExpandableListView.getPackedPositionType(id);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int mGroupPosition = ExpandableListView.getPackedPositionGroup(id);
                    int mChildPosition = ExpandableListView.getPackedPositionChild(id);

                    // Tags in the extra groups can be added to the job; tags in the job's own
                    // groups can only be removed.
                    boolean shouldAdd = mGroupPosition >= otherJobIndex;

                    if (isAuthenticated) {
                        if (shouldAdd) {
                            showAddTagDialog(mGroupPosition, mChildPosition);
                        } else {
                            showRemoveTagDialog(mGroupPosition, mChildPosition);
                        }
                    } else {
                        showSetupPasswordDialog("Enter setup password to add/remove tags.", shouldAdd, mGroupPosition, mChildPosition);
                    }
                    return true;
                }
                return false;
            }
        });
        
        setupReadRangeBar();
		
		// gs and myDbHelper must be set before any of the queries below.
		gs = (GlobalState) getApplication();
		
		myDbHelper = gs.getDbHelper();

		Bundle args = getIntent().getExtras();
		// The caller must pass the job row id as the "_id" extra; with no extras at all, getExtras
		// returns null and this line throws.
		long selectedJobId = args.getLong("_id");
		
		selectedJob = myDbHelper.jobsd.queryForJob(selectedJobId);
		
		groupsInJob = myDbHelper.groupds.queryForGroupsInJob(selectedJob);
		for(IVGroup g : groupsInJob) {
			// Each group's tags are limited to the ones that belong to this job.
			g.setTagsInGroup(myDbHelper.tagsd.queryForTagsInGroupInJob(g, selectedJob));
		}
		
		//Group for the job's tags that are not in any group
		IVGroup extra = new IVGroup(-1, "Ungrouped Tags");
		// Job tags that sit in no group still count toward the total and completion, because this
		// group lands below otherJobIndex.
		extra.setTagsInGroup(myDbHelper.tagsd.queryForTagsNotInAnyGroupInJob(selectedJob));
		groupsInJob.add(extra);
		
		
		scannedNumberText = (TextView) findViewById(R.id.textViewScanNumber);
		runTime = (Chronometer) findViewById(R.id.chronometerRunTime);
		totalTags = 0;
		scannedTags = 0;
		// The total is taken while the list holds only job groups, so extra groups never count.
		// For example, groups of 3 and 2 tags plus 1 ungrouped tag give "Scanned: 0 / 6".
		for(int x = 0; x < groupsInJob.size(); x ++){
			totalTags += groupsInJob.get(x).getTagsInGroup(myDbHelper).size();
		}
		
		setScannedText();

		//Groups from otherJobIndex on hold detected tags that are not in this job
        otherJobIndex = groupsInJob.size();
        IVGroup otherTags = new IVGroup(-1, "Detected Tags - Not in Job");
        otherTags.setTagsInGroup(new ArrayList<IVTag>());
        groupsInJob.add(otherTags);

        IVGroup unassignedTags = new IVGroup(-1, "Unassigned RFID Tags");
        unassignedTags.setTagsInGroup(new ArrayList<IVTag>());
        groupsInJob.add(unassignedTags);

        // The adapter is given the list and otherJobIndex; every later change to groupsInJob is
        // followed by notifyDataSetChanged.
        adapter = new FixedTagJobGroupAdapter(groupsInJob, otherJobIndex, getLayoutInflater(), myDbHelper);

        layoutManager = new LinearLayoutManager(this);
        expandableListView.setAdapter(adapter);
        int count = adapter.getGroupCount();
        // Expands every group so all tags are visible without tapping.
        if (count > 0){
            for (int i = 0; i < count; i++){
                expandableListView.expandGroup(i);
            }
        }
		
		Button pickupButton = (Button) findViewById(R.id.button_pickup);
		pickupButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                // An early end goes through the extra-tags dialog when any are present, else to
                // the force-end dialog; both store the report as incomplete.
                if (jobEndHasYellows()) {
                    showPostJobYellowDialog(false);
                } else {
                    showHalfJobCompleteDialog();
                }

			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves without writing any report.
				finish();
			}
		});
		
		ToolBox.setGroupIndicatorToRight(this, expandableListView);
		int width = getResources().getDrawable(R.drawable.ic_down).getMinimumWidth();
		// The list may not be laid out yet, so its width can still be zero here;
		// onWindowFocusChanged sets the bounds again.
		expandableListView.setIndicatorBoundsRelative(expandableListView.getWidth() - width, expandableListView.getWidth());
		
		Button barcodeButton = (Button) findViewById(R.id.buttonBarcode);
		barcodeButton.setVisibility(View.GONE);

        setupActiveEmployee();
		
		runTime.start();
	}

    @Override
    public void handleRFIDMessage(String rfidNumber, int rssi) {
        // A number already in the list, in any group, takes the first branch. Only a number seen
        // for the first time reaches the else branch, so each extra tag is placed once.
        int groupPosition = getDetectedGroupPos(rfidNumber);
        if (groupPosition != -1) {
            int childPosition = getDetectedTagInGroupPos(rfidNumber, groupPosition);
            // childPosition cannot be -1 here, because the group was found by the same RFID match.
            // A repeat read of a tag in an extra group is neither marked nor counted.
            if (groupPosition < otherJobIndex && !groupsInJob.get(groupPosition).getTagsInGroup(myDbHelper).get(childPosition).detected) {
                groupsInJob.get(groupPosition).getTagsInGroup(myDbHelper).get(childPosition).detected = true;
                IVGroup mScannedGroup = groupsInJob.get(groupPosition);
                groupsInJob.get(groupPosition).detected = checkAllTagsDetectedInGroup(mScannedGroup);
                scannedTags++;
                setScannedText();

                // Re-sorts the group's tags and the job groups by their own ordering. Only the
                // range before otherJobIndex is sorted, so extra groups keep their positions.
                Collections.sort(groupsInJob.get(groupPosition).getTagsInGroup(myDbHelper));
                Collections.sort(groupsInJob.subList(0, otherJobIndex));
                adapter.notifyDataSetChanged();
                // The last unread job tag ends the scan. With extra tags the report is offered
                // through the extra-tags dialog, otherwise through the success dialog; either way
                // it is stored as complete.
                if (jobComplete()) {
                    stopThread();
                    if (jobEndHasYellows()) {
                        showPostJobYellowDialog(true);
                    } else {
                        showJobScanCompleteDialog();
                    }
                }
            }
        } else {
            // The number is in no group yet, so the database decides which extra group it joins.
            IVTag scannedTag = myDbHelper.tagsd.queryForTagByRFID(rfidNumber);
            if (scannedTag == null) {
                //Unknown RFID number goes to the last group
                IVTag unknownTag = new IVTag(-1, rfidNumber, rfidNumber, "", 0);
                unknownTag.detected = true;
                // The last group is always "Unassigned RFID Tags", since new groups are inserted
                // before it.
                groupsInJob.get(groupsInJob.size() - 1).getTagsInGroup(myDbHelper).add(unknownTag);
            } else {
                // One record per job the tag belongs to. The tag is shown under the extra group
                // named after each such job, matched case-insensitively.
                ArrayList<IVTagInJob> tagInOtherJobs = myDbHelper.tijsd.queryForTagsInJobByRFID(rfidNumber);
                // With no job records the tag goes to size() - 2, which is "Detected Tags - Not in
                // Job" because the unassigned group always stays last.
                if (tagInOtherJobs.size() > 0) {
                    for (IVTagInJob otherJobTag : tagInOtherJobs) {
                        boolean groupFound = false;
                        for (int x = otherJobIndex; x < groupsInJob.size(); x++) {
                            if (groupsInJob.get(x).name.equalsIgnoreCase(otherJobTag.getJobObject(myDbHelper).jobName)) {
                                groupsInJob.get(x).getTagsInGroup(myDbHelper).add(otherJobTag.getTagObject(myDbHelper));
                                groupFound = true;

                            }
                        }
                        //If the group was NOT found
                        if (!groupFound) {
                            //Create it and add the tag to it
                            IVGroup newGroup = new IVGroup(-1, otherJobTag.getJobObject(myDbHelper).jobName);
                            newGroup.setTagsInGroup(new ArrayList<IVTag>());
                            // Inserting at otherJobIndex puts the new group above older other-job
                            // groups and above the two fixed groups, which shift down by one.
                            groupsInJob.add(otherJobIndex, newGroup);
                            groupsInJob.get(otherJobIndex).getTagsInGroup(myDbHelper).add(otherJobTag.getTagObject(myDbHelper));
                        }
                    }
                } else {
                    //This tag doesnt belong to the job AND doesn't belong to any other job.
                    groupsInJob.get(groupsInJob.size() - 2).getTagsInGroup(myDbHelper).add(scannedTag);
                }
            }
            // Refreshes the list for every placement branch above.
            adapter.notifyDataSetChanged();
        }
    }

	@Override
	public void deviceConnected() {
		showConnectionSuccessfullDialog();
		
	}
	
	/**
	 * Collects every group from otherJobIndex to the end, the unassigned group included, into a
	 * new list; the group objects themselves are the same ones held in groupsInJob.
	 */
	private ArrayList<IVGroup> setupYellowTagsForPrint() {
		ArrayList<IVGroup> groups = new ArrayList<IVGroup>();
		for(int x = otherJobIndex; x < groupsInJob.size(); x++) {
			groups.add(groupsInJob.get(x));
		}
    	return groups;
    }

	
	/**
	 * Stores the scan. One job instance row is written first, then one row per job tag with its
	 * detected flag, then rows for the extra tags. Every tag row is linked to the instance by the
	 * instance's cloud UUID.
	 */
	public void createJobInstanceReport(boolean isComplete) {

		createdJobInstance = new IVJobInstance(-1, ToolBox.generateUUID(), System.currentTimeMillis(), selectedJob.jobName, System.currentTimeMillis(), isComplete, selectedJob.cloudUUID);
		// The employee fields stay unset when no active employee was found.
		if (activeEmployee != null) {
            createdJobInstance.employeeName = activeEmployee.employeeName;
            createdJobInstance.employeeUUID = activeEmployee.cloudUUID;
        }

		createdJobInstance.rowId = myDbHelper.jobisd.insertJobInstance(createdJobInstance);

		createdJobInstance.setTagsInJobInstance(new ArrayList<IVTagInJobInstance>());
		// Covers the job groups and "Ungrouped Tags", which all sit below otherJobIndex.
		for(int x = 0; x < otherJobIndex; x++){
			for(int y = 0; y < groupsInJob.get(x).getTagsInGroup(myDbHelper).size(); y++){
				IVTag tag = groupsInJob.get(x).getTagsInGroup(myDbHelper).get(y);
				IVTagInJobInstance tagInstance = new IVTagInJobInstance(ToolBox.generateUUID(), System.currentTimeMillis(), -1, tag.detected, tag.name, tag.rfidNumber, createdJobInstance.cloudUUID);
				tagInstance.rowId = myDbHelper.tijisd.insertTagInJobInstance(tagInstance);
				createdJobInstance.getTagsInJobInstance(myDbHelper).add(tagInstance);
			}
		}
		// The bound size() - 1 leaves out "Unassigned RFID Tags". The tags of "Detected Tags - Not
		// in Job" (size() - 2) belong to no job and are saved with no job UUID; any other group
		// whose name doesn't resolve to a job through queryForJobByName writes no rows.
		for(int x = otherJobIndex; x < groupsInJob.size() - 1; x++){
			// The group name is looked up as a job name. The fixed "Detected Tags - Not in Job"
			// group passes by its position instead.
			IVJob existingJob = myDbHelper.jobsd.queryForJobByName(groupsInJob.get(x).name);
			if(existingJob != null || x == groupsInJob.size() - 2){
				String foreignUUID = existingJob != null ? existingJob.cloudUUID : "";
				for(int y = 0; y < groupsInJob.get(x).getTagsInGroup(myDbHelper).size(); y++){
					IVTag tag = groupsInJob.get(x).getTagsInGroup(myDbHelper).get(y);
					IVTagInJobInstance mTagInstance = new IVTagInJobInstance(ToolBox.generateUUID(), System.currentTimeMillis(), -1, tag.detected, tag.name, tag.rfidNumber, createdJobInstance.cloudUUID);
					// Extra rows are saved as detected, because a tag only reaches these groups by
					// being read.
					mTagInstance.isExtraTag = true;
                    mTagInstance.detected = true;
                    mTagInstance.otherJobUUID = foreignUUID;
					mTagInstance.rowId = myDbHelper.tijisd.insertTagInJobInstanceOrIgnore(mTagInstance);
					createdJobInstance.getTagsInJobInstance(myDbHelper).add(mTagInstance);
				}
			}
		}
	}

	/**
	 * Also true for an empty group, since the flag starts true and only an unread tag clears it.
	 */
	private boolean checkAllTagsDetectedInGroup(IVGroup group){
		boolean areAllScanned = true;
		for(int x = 0; x < group.getTagsInGroup(myDbHelper).size(); x++){
			if(group.getTagsInGroup(myDbHelper).get(x).detected == false){
				areAllScanned = false;
			}
		}
		
		return areAllScanned;
	}
	
	/**
	 * Checks every tag of every group. If the number sits in more than one group, the last one
	 * wins; -1 means it is nowhere in the list.
	 */
	private int getDetectedGroupPos(String rfidNumber) {
        int parentPosition = -1;
        for (int x = 0; x < groupsInJob.size(); x++) {
        	for (int y = 0; y < groupsInJob.get(x).getTagsInGroup(myDbHelper).size(); y++) {
        		if (groupsInJob.get(x).getTagsInGroup(myDbHelper).get(y).rfidNumber.equals(rfidNumber)) {
        			parentPosition = x;
        		} 
        	}
        }
        return parentPosition;
    }
	
    /**
     * Returns the last matching index in that group, or -1 if there is none.
     */
    private int getDetectedTagInGroupPos(String rfidNumber, int groupPosition) {
        int childPosition = -1;
        for (int y = 0; y < groupsInJob.get(groupPosition).getTagsInGroup(myDbHelper).size(); y++) {
            if (groupsInJob.get(groupPosition).getTagsInGroup(myDbHelper).get(y).rfidNumber.equals(rfidNumber))
                childPosition = y;
        }
        return childPosition;
    }
    
    private void setScannedText(){
		scannedNumberText.setText("Scanned: " + scannedTags + " / " + totalTags);
	}

    /**
     * Links the tag to the selected job by the two cloud UUIDs. With no link yet, a new record is
     * built with the current time and an end date of 0. An existing link is reopened by clearing
     * its end date and isClean and refreshing its sync time. Both paths write through
     * updateTagInJob.
     */
    private void addTagToJob(IVTag mTag) {
        IVTagInJob mTagInJob = myDbHelper.tijsd.queryForTagInJobByForeignUUIDs(mTag.cloudUUID, selectedJob.cloudUUID);
        if (mTagInJob == null) {
            mTagInJob = new IVTagInJob(ToolBox.generateUUID(), System.currentTimeMillis(), mTag.rowId, selectedJob.rowId, System.currentTimeMillis(), 0, mTag.cloudUUID, selectedJob.cloudUUID);
            myDbHelper.tijsd.updateTagInJob(mTagInJob);
        } else{
            mTagInJob.syncTimestamp = System.currentTimeMillis();
            mTagInJob.endDate = 0;
            mTagInJob.isClean = false;
            myDbHelper.tijsd.updateTagInJob(mTagInJob);
        }
    }

    /**
     * Ends the link rather than deleting it: end date and sync time are set to now, isClean is
     * cleared, and the picking employee is recorded when known. A link must exist for this tag and
     * job; otherwise mTagInJob is null and the next line throws.
     */
    private void removeTagFromJob(IVTag mTag) {
        IVTagInJob mTagInJob = myDbHelper.tijsd.queryForTagInJobByForeignUUIDs(mTag.cloudUUID, selectedJob.cloudUUID);
        mTagInJob.syncTimestamp = System.currentTimeMillis();
        mTagInJob.endDate = System.currentTimeMillis();
        mTagInJob.isClean = false;
        if (activeEmployee != null) {
            mTagInJob.pickedUpEmployeeName = activeEmployee.employeeName;
            mTagInJob.pickedUpEmployeeUUID = activeEmployee.cloudUUID;
        }
        myDbHelper.tijsd.updateTagInJob(mTagInJob);
    }
    
    /**
     * The tag is taken from the adapter when the dialog opens, and the job changes only on Remove.
     * Removing the last unread tag can finish the job, so the same end checks as a read follow.
     */
    private void showRemoveTagDialog(final int gp, final int cp) {

		final IVTag selectedTag = adapter.getChild(gp, cp);
		SweetAlertDialog dialog = new SweetAlertDialog(FixedJobPickupGroupsYellow.this, SweetAlertDialog.NORMAL_TYPE);
		dialog.setTitleText("Remove this Tag?")
			  .setContentText("Remove: " + selectedTag.name + " from this job?")
			  .setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener(){

				@Override
				public void onClick(SweetAlertDialog dialog) {
					dialog.dismissWithAnimation();
				}
				  
			  })
			  .setConfirmButton("Remove", new SweetAlertDialog.OnSweetClickListener() {
				
				@Override
				public void onClick(SweetAlertDialog dialog) {
					removeTagFromJob(selectedTag);

                    // Reads while the dialog was open may have sorted the groups and their tags,
                    // so the tag itself is removed from the job group that holds it now.
                    for (int g = 0; g < otherJobIndex; g++)
                        groupsInJob.get(g).tagsInGroup.remove(selectedTag);

                    adapter.notifyDataSetChanged();
					
					dialog.dismissWithAnimation();
					if (jobComplete()) {
						stopThread();
						if (jobEndHasYellows()) {
                            showPostJobYellowDialog(true);
                        } else {
                            showJobScanCompleteDialog();
                        }
					}
				}
			})
			.show();
	}

    /**
     * On Add, the tag is marked detected, linked to the job in the database and moved to the first
     * group. Every copy with the same RFID number in the extra groups is then dropped, since a tag
     * from other jobs can sit in several of them.
     */
    private void showAddTagDialog(final int gp, final int cp) {
        final IVTag selectedTag = adapter.getChild(gp, cp);
        SweetAlertDialog dialog = new SweetAlertDialog(FixedJobPickupGroupsYellow.this, SweetAlertDialog.NORMAL_TYPE);
        dialog.setTitleText("Add this Tag?")
                .setContentText("Add: " + selectedTag.name + " to this job?")
                .setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                    }

                })
                .setConfirmButton("Add", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        selectedTag.detected = true;
                        addTagToJob(selectedTag);
                        groupsInJob.get(0).tagsInGroup.add(selectedTag);
                        // Removed as itself, not by the position captured when the dialog opened:
                        // a read meanwhile may have put a new group ahead of it.
                        groupsInJob.get(gp).tagsInGroup.remove(selectedTag);
                        // The loop starts at otherJobIndex, so the copy just added to group 0
                        // stays. The c-- re-checks the index the removal shifted the next tag
                        // onto.
                        for (int g = otherJobIndex; g < groupsInJob.size(); g++) {
                            for (int c = 0; c < groupsInJob.get(g).getTagsInGroup(myDbHelper).size(); c++) {
                                if (groupsInJob.get(g).getTagsInGroup(myDbHelper).get(c).rfidNumber.equals(selectedTag.rfidNumber)) {
                                    groupsInJob.get(g).tagsInGroup.remove(c);
                                    c--;
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();

                        dialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * Explains the storage need and asks for WRITE_EXTERNAL_STORAGE when OK is pressed. The back
     * button can't close the dialog, so OK is the only way out.
     */
    private void showFilePermissionsDialog() {
        String title = "Invisi-Tag needs permission.";
        String message = "Invisi-Tag needs to permission to create report files on your device so you can store, export, or email them. \n "+
                "Press \"Allow\" to use this feature.";
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(FixedJobPickupGroupsYellow.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_FILE);
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
    
    /**
     * Lists the other-job groups and the not-in-job group, but not the unassigned group, in its
     * own adapter. OK stores the report with the given completion flag and opens it. The other
     * button's listener does nothing, so the scan state stays as it was.
     */
    private void showPostJobYellowDialog(final boolean isComplete) {

		View view = getLayoutInflater().inflate( R.layout.dialog_show_yellow, null);

		ExpandableListView yellowList = (ExpandableListView) view.findViewById(R.id.listViewYellow);

		// Only a capacity hint of at least 5; the list holds exactly the groups added below.
		ArrayList<IVGroup> tmpGroups = new ArrayList<IVGroup>(Math.max(5, groupsInJob.size() - otherJobIndex));
		
		for (int x = otherJobIndex; x < groupsInJob.size() - 1; x ++) {
			
			IVGroup tmpGroup = groupsInJob.get(x);
			
			tmpGroups.add(tmpGroup);
		}
		
		// An index of 0 makes this adapter treat every listed group as an extra group.
		FixedTagJobGroupAdapter adapter = new FixedTagJobGroupAdapter(tmpGroups, 0, getLayoutInflater(), myDbHelper);
        adapter.setChildTextSize(14f);
        adapter.setGroupTextSize(18f);
		yellowList.setAdapter(adapter);
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		};
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

                createJobInstanceReport(isComplete);
				moveToReportView();
				
			}
		};
		
		
		ExpandableListViewAlertDialog dialog = new ExpandableListViewAlertDialog(FixedJobPickupGroupsYellow.this, 
																				view,
                "OK!",
                "Redo Scan",
				yellowList, 
				okListener, 
				cancelListener,
				"Extra Tags Detected.",
				"Extra tags were detected, they will be saved in the report.");
		
		dialog.show();
		
	}
	
	/**
	 * Shown when every job tag is read and no extra tags were seen; confirming stores a complete
	 * report and opens it.
	 */
	public void showJobScanCompleteDialog() {
	    SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM yyyy 'at' HH:mm:ss Z");
		String currentDateandTime = sdf.format(new Date());
		
		SweetAlertDialog dialog = new SweetAlertDialog(FixedJobPickupGroupsYellow.this, SweetAlertDialog.SUCCESS_TYPE);
		
		dialog.setTitleText("All tags of " + selectedJob.jobName + " were detected on " + currentDateandTime + ".")
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			
			@Override
			public void onClick(SweetAlertDialog dialog) {
                createJobInstanceReport(true);
				moveToReportView();
				
			}
		})
		.show();
		
	}

	/**
	 * Used by the pickup button when no extra tags are present; confirming stores the report as
	 * incomplete.
	 */
	private void showHalfJobCompleteDialog() {

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy 'at' HH:mm:ss Z");
		String currentDateandTime = sdf.format(new Date());

		SweetAlertDialog dialog = new SweetAlertDialog(FixedJobPickupGroupsYellow.this, SweetAlertDialog.SUCCESS_TYPE);

		dialog.setTitleText("Job Pickup")
		.setContentText("Job: " + selectedJob.jobName + " force ended on: " + currentDateandTime + ".")
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

			@Override
			public void onClick(SweetAlertDialog dialog) {
                createJobInstanceReport(false);
				moveToReportView();

			}
		})
		.show();

	}

    /**
     * Compares the entry with a fixed setup password. On a match it sets isAuthenticated and opens
     * the add or remove dialog for the same position; otherwise it reopens itself with an error
     * message. Both buttons hide the keyboard so it does not stay up over the next screen.
     */
    private void showSetupPasswordDialog(String message, final boolean shouldAdd, final int groupPosition, final int childPosition){

        View v = getLayoutInflater().inflate(R.layout.password_message, null);
        TextView messageTextView = (TextView) v.findViewById(R.id.message);
        final EditText passwordEditText = (EditText) v.findViewById(R.id.password_field);
        passwordEditText.setHint("Password");
        messageTextView.setText(message);

        SweetAlertDialog dialog = new SweetAlertDialog(FixedJobPickupGroupsYellow.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);

        dialog.setTitleText("Enter Setup Password")
                .setCustomImage(R.drawable.invisiicon72)
                .setConfirmText("Ok!")
                .setCancelText("Cancel")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog dialog) {

                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

                        if (passwordEditText.getText()!= null && passwordEditText.getText().toString().equals("8230")) {
                            isAuthenticated = true;
                            if (shouldAdd) {
                                showAddTagDialog(groupPosition, childPosition);
                            } else {
                                showRemoveTagDialog(groupPosition, childPosition);
                            }
                        } else {
                            passwordEditText.setText("");
                            showSetupPasswordDialog("ERROR: Invalid password", shouldAdd, groupPosition, childPosition);
                        }
                        dialog.dismissWithAnimation();
                    }
                })
                .setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                    }
                })
                .setCustomView(v)
                .show();

    }

    /**
     * Requires createJobInstanceReport to have run, since the report screen gets the instance by
     * its cloud UUID. This screen then finishes, so going back does not return to the scan.
     */
    private void moveToReportView() {
        Intent intent = new Intent(getBaseContext(), FixedJobReportActivity.class);
        intent.putExtra("FOREIGN_UUID", createdJobInstance.cloudUUID);
        startActivity(intent);
        finish();
    }
	
	/**
	 * True when every tag in the job groups is detected; a job with no tags counts as complete.
	 */
	private boolean jobComplete() {
		boolean complete = true;
		for(int x = 0; x < otherJobIndex; x++){
			for(int y = 0; y < groupsInJob.get(x).getTagsInGroup(myDbHelper).size(); y++){
				if(groupsInJob.get(x).getTagsInGroup(myDbHelper).get(y).detected == false){
					complete = false;
				}
			}
		}
		
		return complete;
	}
	
	/**
	 * Checks the groups from otherJobIndex up to, but not including, the last. Tags that sit only
	 * in "Unassigned RFID Tags" don't count. Returns at the first non-empty group.
	 */
	private boolean jobEndHasYellows() {
		
		boolean hasYellows = false;
		
		for (int x = otherJobIndex; x < groupsInJob.size() - 1; x++) {
			if (groupsInJob.get(x).getTagsInGroup(myDbHelper).size() > 0) {
				hasYellows = true;
				return hasYellows;
			}
		}
		
		return hasYellows;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SHOW_REPORT) {
			finish();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Runs again once the window has focus and the list has its real width, so the group
		// indicator sits at the right edge.
		int width = getResources().getDrawable(R.drawable.ic_down).getMinimumWidth();
		expandableListView.setIndicatorBoundsRelative(expandableListView.getWidth() - width, expandableListView.getWidth());
	}

	@Override
	public void onBackPressed() {
		// After any job tag has been read, leaving first shows the leave notification; with
		// nothing read, the screen closes at once.
		if (scannedTags > 0) {
			LeaveDialogHelper.showLeaveNotification(this);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			// The toolbar home button follows the same rule as the back button.
			if (scannedTags > 0) {
				LeaveDialogHelper.showLeaveNotification(this);
			} else {
				finish();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
