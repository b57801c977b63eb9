/*
 * Screen listing open or fixed jobs with checkboxes so several can be deleted at once. Each row
 * keeps the index of its job in allJobs, which lets the OK button map checked rows back to jobs
 * after the search filter has hidden rows. The options menu filters the list by text and checks or
 * unchecks the rows the adapter currently exposes. OK deletes every checked job and shows a count
 * dialog whose button closes the screen.
 */
package com.fenvavel;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.ui.CheckedListItem;
import com.fenvavel.ui.SetupListAdapter;

import java.util.ArrayList;

public class JobDelete extends ListActivity {
	/**
	 * Jobs as loaded at creation; its indices are what originalArrayPos refers to, so it must not
	 * be reordered while the screen is open.
	 */
	ArrayList<IVJob> allJobs;

	protected ListView currentList;

	protected SetupListAdapter adapter;

	protected ArrayList<CheckedListItem> jobList;

	private DataBaseHelper myDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myDbHelper = ((GlobalState) getApplication()).getDbHelper();
		setContentView(R.layout.checkbox_list_activity_view);
		allJobs = myDbHelper.jobsd.queryForAllOpenOrFixedJobs();
		jobList = new ArrayList<CheckedListItem>();
		for(int i = 0; i < allJobs.size(); i++) {
			// Rows start unchecked with an empty second field; i is stored so a row can find its
			// job later.
			jobList.add(new CheckedListItem(allJobs.get(i).jobName, "", false, i));
		}
		adapter = new SetupListAdapter(this, jobList);
		setListAdapter(adapter);
		currentList = getListView();

		currentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View myView, int myItemInt, long l) {
				// Tapping a row toggles its check and redraws.
				CheckedListItem e = adapter.getItem(myItemInt);
				e.checked = !e.checked;
				adapter.notifyDataSetChanged();
			}
		});

		Button buttonOKJob = ((Button) findViewById(R.id.button_box_ok));
		buttonOKJob.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int deletedCount = 0;
				// Walks the unfiltered items rather than getCount/getItem, so a checked row is
				// deleted even if the current search hides it.
				for (int n = 0; n < adapter.getUnfilteredCount(); n++) {
					if (adapter.getUnfilteredItem(n).checked == true) {
						IVJob job = allJobs.get(adapter.getUnfilteredItem(n).originalArrayPos);
						myDbHelper.jobsd.deleteJob(job);
						deletedCount++;
					}
				}
				// With nothing checked nothing happens and the screen stays open.
				if(deletedCount > 0) {
					showJobsDeletedDialog(deletedCount + " job(s) removed");				
				}
				
			} // onClick
		});

		Button buttonCancelJob = ((Button) findViewById(R.id.button_box_cancel));
		buttonCancelJob.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showJobsDeletedDialog(String error) {
		new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setCustomImage(R.drawable.invisiicon72)
				.setTitleText("Job Delete")
				.setContentText(error)
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sAlert) {
								// The list isn't reloaded after deletion; the confirm button
								// closes the screen instead.
								finish();
								sAlert.dismissWithAnimation();
							}
						}).show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_select_options_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String s) {
				// Filters on every keystroke and on submit alike; returning true marks the event
				// as handled.
				adapter.getFilter().filter(s);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				adapter.getFilter().filter(s);
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_check_all:
				checkAllVisible();
				return true;
			case R.id.action_uncheck_all:
				uncheckAllVisible();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Uses getCount/getItem, the rows the adapter currently exposes, unlike the delete loop.
	 */
	public void checkAllVisible() {
		for (int i = 0; i < adapter.getCount(); i++) {
			CheckedListItem e = adapter.getItem(i);
			e.checked = true;
		}
		adapter.notifyDataSetChanged();
	}

	public void uncheckAllVisible() {
		for (int i = 0; i < adapter.getCount(); i++) {
			CheckedListItem e = adapter.getItem(i);
			e.checked = false;
		}
		adapter.notifyDataSetChanged();
	}
}
