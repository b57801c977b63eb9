/*
 * Lists open pre-dispatch jobs by name and detail text, and filters them against a search term.
 * Each filter run reloads all open jobs from the database helper and keeps those whose name, or
 * whose address with commas removed, contains the term. It then empties the adapter's own list and
 * refills it in place, so the displayed rows follow the result. An empty term restores every open
 * job.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTPreDispatchJob;

import java.util.ArrayList;

public class PreDispatchJobAdapter extends ArrayAdapter<IVTPreDispatchJob> {

	private DataBaseHelper dataBaseHelper;
	/**
	 * The same list passed to the superclass constructor. publishResults clears and refills it in
	 * place rather than replacing it, so the superclass's count and items track the filter result.
	 */
	private ArrayList<IVTPreDispatchJob> jobArrayList;
	private Context context;
	private int layoutResourceId;
	
    public PreDispatchJobAdapter(Context context, int layoutResourceId, ArrayList<IVTPreDispatchJob> data, DataBaseHelper dataBaseHelper) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.jobArrayList = data;
        this.dataBaseHelper = dataBaseHelper;
    }
    
    @Override
    public Filter getFilter() {
    	return new Filter() {
    		
        	@Override
    		protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering. A zero count skips the cast of
                // results.values and just empties the list, so the view shows no rows.
                if (results.count == 0) {
                	jobArrayList.clear();
                	notifyDataSetChanged();
                }
                else {
                	jobArrayList.clear();
                	ArrayList<IVTPreDispatchJob> filteredArrayList = (ArrayList<IVTPreDispatchJob>) results.values;
                	jobArrayList.addAll(filteredArrayList);
                	notifyDataSetChanged();
                }
    		}

    		// Runs off the UI thread under Filter, so the database reads here and in
    		// getFilteredResults do not block the list. Every run queries the database again;
    		// nothing is cached between keystrokes.
    		@Override
    		protected FilterResults performFiltering(CharSequence constraint) {
        		//Get Result of filtering
        		FilterResults results = new FilterResults();
        		
        		//Work out if there has been any search criteria
        		if (constraint != null && constraint.length() != 0) {
        			//We are filtering results, constraint is the filtering search term
            		ArrayList<IVTPreDispatchJob> foundObjects = getFilteredResults(constraint);
            		results.values = foundObjects;
            		results.count = foundObjects.size();
        		}
        		else {
        			//There has been no search criteria, get all
        			ArrayList<IVTPreDispatchJob> fullResultsList = dataBaseHelper.pdjsd.queryForAllOpenPreDispatchJobs();
            		results.values = fullResultsList;
            		results.count = fullResultsList.size();
        		}
        		
    			return results;
    		}
    	};
    }

	/**
	 * Name matching uses the lowercased term as typed, while address matching strips commas from
	 * both sides. For example, the term "main st 5" matches the address "Main St, 5", which
	 * becomes "main st 5". A job that matches on name is added once, and its address is not
	 * checked.
	 */
	private ArrayList<IVTPreDispatchJob> getFilteredResults(CharSequence constraint) {
		ArrayList<IVTPreDispatchJob> filteredResults = new ArrayList<IVTPreDispatchJob>();
		ArrayList<IVTPreDispatchJob> fullResultsList = dataBaseHelper.pdjsd.queryForAllOpenPreDispatchJobs();
		String lowerCaseFilterText = constraint.toString().toLowerCase();
		String noComasConstraint = lowerCaseFilterText.replace(",", "");
		for (IVTPreDispatchJob preDispatchJob : fullResultsList) {
			String addressNoCommas = preDispatchJob.jobAddress.toLowerCase().replace(",", "");
			if (preDispatchJob.jobName.toLowerCase().contains(lowerCaseFilterText)) {
				filteredResults.add(preDispatchJob);
			}
			else if (addressNoCommas.contains(noComasConstraint)) {
				filteredResults.add(preDispatchJob);
			}
		}
		return filteredResults;
	}
    

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View row = convertView;
        
        //if the view is empty inflate from the xml
        if (row == null) {
            // Get the view inflater that that will get the individual row.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, null);
        }
        
        //Setup the text view for the job name
        TextView jobNameTV = (TextView) row.findViewById(R.id.textViewPreDispatchJobName);
        jobNameTV.setText(jobArrayList.get(position).jobName);
        
        //Setup the text view for the job details
        TextView detailsTV = (TextView) row.findViewById(R.id.textViewPreDispatchJobDetails);
        detailsTV.setText(jobArrayList.get(position).getDetailsString());
        
        return row;
    }
    
}
