/*
 * Lists open dispatch jobs with each job's name and tag count, and filters them by typed text.
 * Filtering runs on a worker thread and queries the database helper for every open dispatch job.
 * It keeps those whose name contains the text, then clears and refills the list that was handed to
 * the ArrayAdapter superclass. The superclass's count and items therefore follow the filtered set,
 * and getView reads its rows from that same list.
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
public class PickupJobListViewAdapter extends ArrayAdapter {

	  private Context context;
	  private int layoutResourceId;
	  /**
	   * Shared with the superclass; it is cleared and refilled in place, never reassigned, so the
	   * ArrayAdapter sees each new set.
	   */
	  private ArrayList<IVJob> jobArrayList;
	  private DataBaseHelper dataBaseHelper;

	  public PickupJobListViewAdapter(Context context, int layoutResourceId, 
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
                // Zero matches leaves an empty list; both branches notify so the attached view
                // redraws with the new count.
                if(results.count==0){
                    jobArrayList.clear();
                    notifyDataSetChanged();
                }
                else{
                    jobArrayList.clear();
                    // The cast matches what performFiltering stores, which is always an
                    // ArrayList<IVJob>.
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
                	// Null or empty text reloads every open dispatch job from the database,
                	// restoring rows an earlier filter removed.
                	tempList = dataBaseHelper.jobsd.queryForAllOpenDispatchJobs();

                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                }
                return filterResults;
            }
        };
    }

	@Override
	public Object getItem(int position) {
		// Plain delegation; the item comes from the shared list at that position.
		return super.getItem(position);
	}



	private ArrayList<IVJob> getFilteredResults(CharSequence constraint){
		
		ArrayList<IVJob> list = new ArrayList<IVJob>();
		
		// Each filter pass re-queries the database instead of scanning the rows already shown.
		ArrayList<IVJob> querryList = dataBaseHelper.jobsd.queryForAllOpenDispatchJobs();
		
		for(IVJob job : querryList){
			
			// A case-sensitive substring test: "Main" matches "Main St Pickup", but "main" does
			// not.
			if(job.jobName.contains(constraint)){
	            list.add(job);
	        }
		}
        return list;
    
	}// end getFilteredResults
	  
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

} // end of PickupJobListViewAdapter
