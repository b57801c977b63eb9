/*
 * Shows every dispatch job, newest start time first, as a searchable list of names. Each row keeps
 * its index in the sorted allJobs list. A tap, even on a filtered list, therefore resolves back to
 * the right job and opens JobReportActivity with its row id.
 */
package com.fenvavel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.fenvavel.GlobalState;
import com.fenvavel.JobReportActivity;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.ui.FenvavelListViewActivity;
import com.fenvavel.ui.SearchListAdapter;
import com.fenvavel.util.DatabaseListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class JobViewDispatchJobList extends FenvavelListViewActivity
{
	protected ListView currentList;
	protected ArrayList<IVJob> allJobs;
	protected ArrayList<DatabaseListItem> databaseItemList;
	protected SearchListAdapter adapter;
	private DataBaseHelper myDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_list_activity_view);

		myDbHelper = ((GlobalState) getApplication()).getDbHelper();
		allJobs = myDbHelper.jobsd.queryforAllDispatchJobs();
		// newest start time first
		Collections.sort(allJobs, new Comparator<IVJob>() {
			public int compare(IVJob o1, IVJob o2)
			{

				// Negating Long.compare gives descending order; for start times 100 and 200 the
				// result is 1, so the job at 200 comes first.
				return (Long.compare(o1.jobStartTime, o2.jobStartTime)) * -1;
			}
		});
		databaseItemList = new ArrayList<DatabaseListItem>();
		for (int i = 0; i < allJobs.size(); i++)
		{
			// i is the job's index in the sorted allJobs and becomes originalArrayPos; the second
			// text is left empty.
			databaseItemList.add(new DatabaseListItem(i, allJobs.get(i).jobName, ""));
		}

		adapter = new SearchListAdapter(this, databaseItemList);
		setListAdapter(adapter);
		currentList = getListView();

		currentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent myIntent = new Intent(view.getContext(), JobReportActivity.class);
				// originalArrayPos maps the filtered row back to allJobs, which depends on allJobs
				// not being reordered after the items were built.
				myIntent.putExtra(BaseColumns._ID, allJobs.get(adapter.getItem(position).originalArrayPos).rowId);
				startActivity(myIntent);
			}
		});

	}

	/**
	 * Sets up the search view that filters the job list.
	 * 
	 * @return true so the menu is shown
	 * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_options_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Filters the rows by the typed text as it changes; submitting applies the same
				// filter.
				adapter.getFilter().filter(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				adapter.getFilter().filter(query);
				return true;
			}
		});
		return true;
	}

}
