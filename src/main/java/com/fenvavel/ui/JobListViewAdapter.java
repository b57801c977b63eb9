/*
 * Lists fixed jobs with each job's name and tag count, and lets typed text narrow the list. The
 * filter runs on a worker thread and loads jobs from the database helper's fixed-job query. It
 * keeps those whose name contains the text, then clears and refills the same list that was given
 * to the ArrayAdapter superclass. Because of that, the superclass's count and items follow the
 * filtered set, and getView reads its rows from that list by position.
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
import com.fenvavel.dbo.IVJob;

import java.util.ArrayList;

/**
 * Custom ArrayAdapter to display a IVJob in a list with some basic
 * information about the job.
 *
 */
public class JobListViewAdapter extends ArrayAdapter {

	  private Context context;
	  private int layoutResourceId;
	  /**
	   * Also the superclass's backing list, so it is cleared and refilled in place rather than
	   * reassigned, or the ArrayAdapter would keep showing the old contents.
	   */
	  private ArrayList<IVJob> jobArrayList;
	  private DataBaseHelper dataBaseHelper;

	  public JobListViewAdapter(Context context, int layoutResourceId, 
			   ArrayList<IVJob> jobArrayList, DataBaseHelper dataBaseHelper) {
		  
		    super(context, layoutResourceId, jobArrayList);
		    this.context = context;
		    this.layoutResourceId = layoutResourceId;
		    this.jobArrayList = jobArrayList;
		    this.dataBaseHelper = dataBaseHelper;
		    
		  }


	@Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero matches the list is left empty; both branches notify so the attached
                // list view redraws with the new count.
                if(results.count==0){
                    jobArrayList.clear();
                    notifyDataSetChanged();
                }
                else{
                    jobArrayList.clear();
                    // The cast holds because performFiltering below always stores an
                    // ArrayList<IVJob> in values.
                    ArrayList<IVJob> filtered = (ArrayList<IVJob>) results.values;
                    jobArrayList.addAll(filtered);
                    notifyDataSetChanged();
                }
            }

            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<IVJob> tempList;
                //constraint is the result from text you want to filter against.
                if(
                		(constraint != null)
                		&& (constraint.length() != 0)
                	){
                    tempList = getFilteredResults(constraint);
                    //add filtered result to the filterResults
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                }else{
                	// Null or empty text means no filter: every fixed job is reloaded from the
                	// database rather than from the list on screen, which an earlier filter may
                	// have cut down.
                	tempList = dataBaseHelper.jobsd.queryForAllFixedJobs();

                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                }
                return filterResults;
            }
        };
    }
	
	private ArrayList<IVJob> getFilteredResults(CharSequence constraint){

		ArrayList<IVJob> list 
			= new ArrayList<IVJob>();
		
		ArrayList<IVJob> querryList
			= dataBaseHelper.jobsd.queryForAllFixedJobs();
		
		// Each filter pass re-queries the database instead of scanning the rows already shown.
		for(IVJob job : querryList){
			
			// A case-sensitive substring test: "Roof" matches "Roof Repair" but "roof" does not.
			if(job.jobName.contains(constraint)){

	            list.add(job);
	        }
		}
        return list;
    }
	  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
	     
	    // A new row is inflated only when there is none to recycle; both text fields are filled
	    // either way, and the tag count is fetched through the database helper each time a row is
	    // bound.
	    if(row == null)
	    {
	        LayoutInflater inflater 
	        	= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(layoutResourceId, null);
	    }
	    
	    ((TextView)row.findViewById(R.id.jobName)).setText(jobArrayList.get(position).jobName);
	    ((TextView)row.findViewById(R.id.jobTagCount)).setText(
	    		Integer.toString(jobArrayList.get(position).getTagsInJob(dataBaseHelper).size()));

	    return row;
	}

} // end of JobListViewAdapter
