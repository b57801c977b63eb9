/*
 * Lists the open dispatch jobs from the database in a searchable list. Tapping a job opens
 * JobPickupActivity with that job's row id. When any started activity returns, the open jobs are
 * queried again and shown through a new adapter, so changes made there are reflected. The cancel
 * button closes the screen.
 */
package com.fenvavel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.fenvavel.GlobalState;
import com.fenvavel.JobPickupActivity;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.ui.FenvavelListViewActivity;
import com.fenvavel.ui.PickupJobListViewAdapter;

import java.util.ArrayList;

public class JobPickupDispatchJobList extends FenvavelListViewActivity 
{

	 protected ListView currentList;
	 ArrayList<IVJob> allJobs;
	 private Button cancelButton;
	 protected PickupJobListViewAdapter adapter;
	 protected GlobalState gs;
	 private DataBaseHelper myDbHelper; 

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_pickup_menu_list);
        
        gs = ((GlobalState)getApplication());
		myDbHelper = gs.getDbHelper();
        
        // Only open dispatch jobs are loaded here; the list is replaced, not updated, on each
        // refresh.
        allJobs = myDbHelper.jobsd.queryForAllOpenDispatchJobs();
                
        adapter = new PickupJobListViewAdapter(this,R.layout.job_listview_item,allJobs, myDbHelper);
        setListAdapter(adapter);
        currentList = getListView();
        
        
        currentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
         	@Override
         	public  void onItemClick(AdapterView<?> parent, View view, int position, long id)
         	{
         		
         		// The job is taken from the adapter rather than allJobs, so the position refers to
         		// the rows the adapter currently shows.
         		IVJob selectedJob = (IVJob) adapter.getItem(position);
         		Intent in = new Intent(getApplicationContext(), JobPickupActivity.class);
         		// The job's row id travels under the BaseColumns._ID extra.
         		in.putExtra(BaseColumns._ID, selectedJob.rowId);
                startActivityForResult(in, 1);
                
         	}
        });
        
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				JobPickupDispatchJobList.this.finish();
			}
			
		});
    }
    
    /**
     * Refreshes on every return, whatever the request or result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
       super.onActivityResult(requestCode, resultCode, data);
       
        //Refresh
       allJobs = myDbHelper.jobsd.queryForAllOpenDispatchJobs();      
       // The search listener reads the adapter field on each query, so later searches filter this
       // new adapter.
       adapter = new PickupJobListViewAdapter(this,R.layout.job_listview_item,allJobs, myDbHelper);
       setListAdapter(adapter);
          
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
		// The search item's action view must be an android.widget.SearchView, or this cast throws.
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
		{

			@Override
			public boolean onQueryTextChange(String newText) 
			{
				// Filters on every keystroke; submitting applies the same filter, and returning
				// true marks the event handled.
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
