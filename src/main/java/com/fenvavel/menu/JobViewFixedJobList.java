/*
 * Shows every stored job instance, in the natural order of IVJobInstance, as a searchable list of
 * names with their scan time. Each row keeps its index in that sorted list. A tap resolves back to
 * the instance and opens FixedJobReportActivity, keyed by the instance's cloud UUID rather than a
 * row id.
 */
package com.fenvavel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.fenvavel.FixedJobReportActivity;
import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJobInstance;
import com.fenvavel.ui.FenvavelListViewActivity;
import com.fenvavel.ui.SearchListAdapter;
import com.fenvavel.util.DatabaseListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class JobViewFixedJobList extends FenvavelListViewActivity {
    protected ListView currentList;
    protected ArrayList<IVJobInstance> allJobs;
    protected ArrayList<DatabaseListItem> databaseItemList;
    protected SearchListAdapter adapter;
    private DataBaseHelper myDbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_list_activity_view);

        myDbHelper = ((GlobalState) getApplication()).getDbHelper();
        allJobs = myDbHelper.jobisd.queryForAllJobInstances();
        // Sorting by natural order needs IVJobInstance to implement Comparable; the order is
        // whatever its compareTo defines.
        Collections.sort(allJobs);
        databaseItemList = new ArrayList<DatabaseListItem>();

        // Month-day-year with 24-hour time, in the device's default locale and time zone;
        // jobScanTime is read as epoch milliseconds by new Date(long).
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd-yyyy HH:mm");

        for (int i = 0; i < allJobs.size(); i++) {

            databaseItemList.add(new DatabaseListItem(i, allJobs.get(i).jobName,
                    fmt.format(new Date(allJobs.get(i).jobScanTime))));
        }

        adapter = new SearchListAdapter(this, databaseItemList);
        setListAdapter(adapter);
        currentList = getListView();
        currentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(view.getContext(), FixedJobReportActivity.class);
                // The report is looked up by cloudUUID under the FOREIGN_UUID extra;
                // originalArrayPos keeps this correct while a search filter is active.
                myIntent.putExtra("FOREIGN_UUID", allJobs.get(adapter
                    .getItem(position).originalArrayPos).cloudUUID);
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
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_options_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the rows as the text changes; submitting applies the same filter.
                adapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return true;
            }
        });
        return true;
    }

}
