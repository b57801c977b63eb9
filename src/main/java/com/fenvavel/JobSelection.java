package com.fenvavel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVDispatchList;
import com.fenvavel.dbo.IVTPreDispatchJob;
import com.fenvavel.menu.JobPickupDispatchJobList;
import com.fenvavel.ui.AllocateJobListViewAdapter;
import com.fenvavel.ui.FenvavelActivity;
import com.fenvavel.ui.PreDispatchJobAdapter;

import java.util.ArrayList;

/**
 * Jobs menu for the dispatch app types: build a dispatch list, allocate an open dispatch list to a
 * job, or pick up a dispatch job.
 */
public class JobSelection extends FenvavelActivity
{
	static final int DISPATCH_REQUEST = 1;
	static final int ALLOCATE_REQUEST = 2;

	private DataBaseHelper myDbHelper;

	private ArrayList<IVDispatchList> dispatchLists;
	private AllocateJobListViewAdapter allocateAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_selection);

		myDbHelper = ((GlobalState) getApplication()).getDbHelper();

		dispatchLists = new ArrayList<IVDispatchList>();
		allocateAdapter = new AllocateJobListViewAdapter(this, R.layout.job_listview_item, dispatchLists, myDbHelper);
		refreshDispatchLists();

		LinearLayout myButton = (LinearLayout) findViewById(R.id.dispatchButton);
		myButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				showPreDispatchJobDialog();
			}
		});

		myButton = (LinearLayout) findViewById(R.id.allocateButton);
		myButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				showDispatchListDialog();
			}
		});

		myButton = (LinearLayout) findViewById(R.id.pickupButton);
		myButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent myIntent = new Intent(view.getContext(), JobPickupDispatchJobList.class);
				startActivity(myIntent);
			}
		});
	}

	/**
	 * Offers the open pre-dispatch jobs. A tapped job is passed to the dispatch screen by its row
	 * id; "Ad Hoc" opens the dispatch screen without one, and it then asks for a list name.
	 */
	private void showPreDispatchJobDialog()
	{
		ArrayList<IVTPreDispatchJob> preDispatchJobs = myDbHelper.pdjsd.queryForAllOpenPreDispatchJobs();
		final PreDispatchJobAdapter adapter = new PreDispatchJobAdapter(this, R.layout.row_pre_dispatch_job, preDispatchJobs, myDbHelper);

		new AlertDialog.Builder(this)
				.setTitle("Dispatch")
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(JobSelection.this, JobDispatchActivity.class);
						intent.putExtra(BaseColumns._ID, adapter.getItem(which).rowId);
						startActivityForResult(intent, DISPATCH_REQUEST);
					}
				})
				.setPositiveButton("Ad Hoc", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(JobSelection.this, JobDispatchActivity.class);
						startActivityForResult(intent, DISPATCH_REQUEST);
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Offers the open dispatch lists; the tapped one is opened for allocation by its name and id.
	 */
	private void showDispatchListDialog()
	{
		if(dispatchLists.size() == 0)
		{
			Toast.makeText(this, "No open dispatch lists.", Toast.LENGTH_LONG).show();
			return;
		}

		new AlertDialog.Builder(this)
				.setTitle("Allocate")
				.setAdapter(allocateAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IVDispatchList selectedList = dispatchLists.get(which);
						Intent intent = new Intent(JobSelection.this, JobAllocationActivity.class);
						intent.putExtra("LIST_NAME", selectedList.name);
						intent.putExtra("DISPATCH_ID", selectedList.id);
						startActivityForResult(intent, ALLOCATE_REQUEST);
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Reloads the open dispatch lists into the list the allocate adapter shows.
	 */
	private void refreshDispatchLists()
	{
		dispatchLists.clear();
		dispatchLists.addAll(myDbHelper.dispatchds.getAllOpenDispatchLists());
		allocateAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A dispatch adds a list and an allocation closes one, so both refresh the lists.
		refreshDispatchLists();
	}
}
