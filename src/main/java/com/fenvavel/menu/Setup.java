/*
 * Builds the setup screen as an expandable list of grouped menu entries, each pairing a title with
 * a class to start when tapped. The app type read from shared preferences picks one of two group
 * lists: type 5 gets tag and location groups, and every other type gets tag, job and group groups.
 * Both lists share the same tag group object. All groups are expanded once the adapter is set, and
 * header clicks are consumed so groups cannot collapse. A child click resolves its entry through
 * the adapter and starts that entry's class, except job deletion under app type 4, which shows a
 * toast instead.
 */
package com.fenvavel.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.fenvavel.ActivityCreateJobScan;
import com.fenvavel.ActivityJobAssign;
import com.fenvavel.ActivityLocationAdd;
import com.fenvavel.JobDelete;
import com.fenvavel.JobEdit;
import com.fenvavel.R;
import com.fenvavel.TagAssign;
import com.fenvavel.TagEdit;
import com.fenvavel.TagFileImportActivity;
import com.fenvavel.group.GroupAssign;
import com.fenvavel.group.GroupDelete;
import com.fenvavel.group.GroupEdit;
import com.fenvavel.objects.SetupMenuGroupItem;
import com.fenvavel.objects.SetupMenuItem;
import com.fenvavel.ui.SetupMenuExpandableListAdapter;
import com.fenvavel.util.SharedPreferencesHelper;

import java.util.ArrayList;

public class Setup extends Activity {

	
	/**
	 * Set once in onCreate; the child click listener reads it later to decide whether job deletion
	 * is blocked.
	 */
	int appType;
	ExpandableListView expandableListView;
	/**
	 * The child click listener resolves clicked positions through this field, so it must be
	 * assigned before the listener can fire.
	 */
	SetupMenuExpandableListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the up arrow; its click arrives in onOptionsItemSelected as android.R.id.home and
		// finishes the screen.
		getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_setup);
        appType = SharedPreferencesHelper.getAppType(this);
        // All entries are built for every app type, but only those placed in the list handed to
        // the adapter appear on screen.
        SetupMenuItem tagAssignment = new SetupMenuItem("Tag Assignment",TagAssign.class);
        SetupMenuItem tagEdit = new SetupMenuItem("Tag Edit",TagEdit.class);
        SetupMenuItem tagImport = new SetupMenuItem("Tag Import", TagFileImportActivity.class);
        SetupMenuItem jobAssignment = new SetupMenuItem("Job Assignment",ActivityJobAssign.class);
        SetupMenuItem jobAssignmentScan = new SetupMenuItem("Job Assignment Scan", ActivityCreateJobScan.class);
        SetupMenuItem jobEdit = new SetupMenuItem("Job Edit",JobEdit.class);
        SetupMenuItem jobDelete = new SetupMenuItem("Job Delete",JobDelete.class);
        SetupMenuItem locationAdd = new SetupMenuItem("Location Add", ActivityLocationAdd.class);
        SetupMenuItem groupAssignment = new SetupMenuItem("Group Assignment", GroupAssign.class);
        SetupMenuItem groupEdit = new SetupMenuItem("Group Edit", GroupEdit.class);
        SetupMenuItem groupDelete = new SetupMenuItem("Group Delete", GroupDelete.class);

        // Menu for app type 5: tag and location setup
        ArrayList<SetupMenuGroupItem> menuGroups = new ArrayList<SetupMenuGroupItem>();
        SetupMenuGroupItem setupTag = new SetupMenuGroupItem("Setup Tag");
        setupTag.menuGroupItems.add(tagAssignment);
        setupTag.menuGroupItems.add(tagEdit);
        setupTag.menuGroupItems.add(tagImport);
        menuGroups.add(setupTag);
        SetupMenuGroupItem setupLocation = new SetupMenuGroupItem("Setup Location");
        setupLocation.menuGroupItems.add(locationAdd);
        menuGroups.add(setupLocation);

        // Menu for all other app types: tag, job and group setup
        ArrayList<SetupMenuGroupItem> jobMenuGroups = new ArrayList<SetupMenuGroupItem>();
        // The same setupTag instance goes into both lists, so its three tag entries appear
        // whichever list is chosen.
        jobMenuGroups.add(setupTag);
        SetupMenuGroupItem setupJobs = new SetupMenuGroupItem("Setup Jobs");
        setupJobs.menuGroupItems.add(jobAssignment);
        setupJobs.menuGroupItems.add(jobAssignmentScan);
        setupJobs.menuGroupItems.add(jobEdit);
        setupJobs.menuGroupItems.add(jobDelete);
        jobMenuGroups.add(setupJobs);
        SetupMenuGroupItem setupGroups = new SetupMenuGroupItem("Setup Groups");
        setupGroups.menuGroupItems.add(groupAssignment);
        setupGroups.menuGroupItems.add(groupEdit);
        setupGroups.menuGroupItems.add(groupDelete);
        jobMenuGroups.add(setupGroups);
        // Example: appType 5 shows "Setup Tag" (three entries) and "Setup Location" (one entry);
        // appType 4 or any other value shows "Setup Tag", "Setup Jobs" (four entries) and "Setup
        // Groups" (three entries).
        if (appType==5)
        {
            adapter = new SetupMenuExpandableListAdapter(menuGroups, this);
        }
        else
        {
            adapter = new SetupMenuExpandableListAdapter(jobMenuGroups, this);
        }
        expandableListView = (ExpandableListView) findViewById(R.id.expandableListViewSetup);
        expandableListView.setAdapter(adapter);
        // Runs after setAdapter so getGroupCount reflects the chosen list, expanding every group:
        // two for type 5, three otherwise.
        for(int i=0; i < adapter.getGroupCount(); i++)
            expandableListView.expandGroup(i);

        // Groups stay expanded; clicking a group header does nothing
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning true marks the click as handled, which stops the list's default
                // expand/collapse toggle.
                return true;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Maps the group and child positions of the tapped row to its menu entry via the
                // adapter.
                final SetupMenuItem selected = adapter.getChild(groupPosition, childPosition);

                // Compares Class references directly; only the JobDelete entry under app type 4 is
                // blocked, while every other entry and app type falls through to the launch
                // branch.
                if (selected.targetClass==JobDelete.class && appType==4)
                {
                    Toast.makeText(Setup.this,"Can't delete on app, go to enterprise website to delete.", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Starts the entry's target class with a plain intent carrying no extras,
                    // using the tapped view's context.
                    Intent intent = new Intent(v.getContext(), selected.targetClass);
                    startActivity(intent);
                }
                // Both branches report the click as handled.
                return true;
            }
        });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up/home item is handled here; any other item id goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
