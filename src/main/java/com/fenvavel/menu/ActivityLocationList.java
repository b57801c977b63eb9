/*
 * Counts the tags at each location by every tag's latest location UUID. It then splits the
 * locations that are not deleted into warehouse, truck and job groups, shown fully expanded. A
 * tapped location opens the screen chosen by menuType, with the location's row id under
 * BaseColumns._ID. Whenever that screen returns, onActivityResult rebuilds the whole list, so the
 * counts reflect what it changed.
 */
package com.fenvavel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ExpandableListView;

import com.fenvavel.ActivityLocationInventory;
import com.fenvavel.ActivityLocationJobReport;
import com.fenvavel.ActivityLocationTransfer;
import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.ui.FenvavelActivity;
import com.fenvavel.ui.LocationListExpandableListViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Locations grouped by type, each with the number of tags whose latest location it is. The
 * "MENU_TYPE" extra decides what a tapped location opens: its inventory (1), a transfer into it
 * (2) or its job report (3).
 */
public class ActivityLocationList extends FenvavelActivity
{
	public static final int MENU_TYPE_INVENTORY = 1;
	public static final int MENU_TYPE_TRANSFER = 2;
	public static final int MENU_TYPE_JOB_REPORT = 3;

	private DataBaseHelper myDbHelper;
	private int menuType;

	private ExpandableListView expandableListView;
	private LocationListExpandableListViewAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_list);

		myDbHelper = ((GlobalState) getApplication()).getDbHelper();
		// A missing extra gives the inventory. So does any value other than 2 or 3, because the
		// click handler sends everything else there.
		menuType = getIntent().getIntExtra("MENU_TYPE", MENU_TYPE_INVENTORY);

		expandableListView = (ExpandableListView) findViewById(R.id.expandableListViewLocations);
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
										int groupPosition, int childPosition, long id) {

				IVTLocation selected = adapter.getChild(groupPosition, childPosition);
				Intent intent;
				if(menuType == MENU_TYPE_TRANSFER)
				{
					intent = new Intent(ActivityLocationList.this, ActivityLocationTransfer.class);
				}
				else if(menuType == MENU_TYPE_JOB_REPORT)
				{
					intent = new Intent(ActivityLocationList.this, ActivityLocationJobReport.class);
				}
				else
				{
					intent = new Intent(ActivityLocationList.this, ActivityLocationInventory.class);
				}
				intent.putExtra(BaseColumns._ID, selected.rowID);
				// menuType doubles as the request code, but onActivityResult ignores it and
				// reloads on every result.
				startActivityForResult(intent, menuType);
				return true;
			}
		});

		loadLocations();
	}

	/**
	 * Rereads the locations and the tags, so counts changed by an inventory or a transfer show
	 * when that screen returns. Deleted locations are left out.
	 */
	private void loadLocations()
	{
		// Keyed by location UUID. Three tags whose latest location is W and one at T give {W=3,
		// T=1}. Tags with no latest location aren't counted.
		HashMap<String, Integer> tagCounts = new HashMap<String, Integer>();
		for(IVTag tag : myDbHelper.tagsd.queryForAllTags())
		{
			if(tag.latestLocationUUID != null)
			{
				Integer count = tagCounts.get(tag.latestLocationUUID);
				tagCounts.put(tag.latestLocationUUID, count == null ? 1 : count + 1);
			}
		}

		ArrayList<IVTLocation> warehouses = new ArrayList<IVTLocation>();
		ArrayList<IVTLocation> trucks = new ArrayList<IVTLocation>();
		ArrayList<IVTLocation> jobs = new ArrayList<IVTLocation>();

		ArrayList<IVTLocation> locations = myDbHelper.dataSourceLocation.queryForAll();
		// Sorting happens before the split, so each group keeps the order from IVTLocation's
		// compareTo.
		Collections.sort(locations);
		for(IVTLocation location : locations)
		{
			if(location.isDeleted)
				continue;

			// Tags store a location's cloudUUID as their latestLocationUUID, so that is the key. A
			// location no tag points to shows 0.
			Integer count = tagCounts.get(location.cloudUUID);
			location.tagsAtLocation = count == null ? 0 : count;

			// Any type other than warehouse or truck falls into the job group.
			if(location.locationType == IVTLocation.LOCATION_TYPE_WAREHOUSE)
				warehouses.add(location);
			else if(location.locationType == IVTLocation.LOCATION_TYPE_TRUCK)
				trucks.add(location);
			else
				jobs.add(location);
		}

		adapter = new LocationListExpandableListViewAdapter(warehouses, trucks, jobs, this);
		expandableListView.setAdapter(adapter);
		// Each reload builds a new adapter, and every group is expanded again so all locations
		// show without a tap.
		for(int i = 0; i < adapter.getGroupCount(); i++)
			expandableListView.expandGroup(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		//Refresh
		loadLocations();
	}
}
