/*
 * Backs a searchable list of open dispatch lists, showing each list's name and its count of open
 * dispatch tags. The filter reads all open dispatch lists from dispatchds again on every query and
 * keeps those whose name contains the typed text. publishResults then clears dispatchListArrayList
 * and refills it in place before notifying the view. The adapter, its filter and the ArrayAdapter
 * superclass all work on that one list object.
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
import com.fenvavel.dbo.IVDispatchList;

import java.util.ArrayList;

public class AllocateJobListViewAdapter extends ArrayAdapter {

    private int layoutResourceId;
    private Context context;
    /**
     * The same list object passed to the superclass. publishResults clears and refills it, so the
     * caller's list changes with every search.
     */
    private ArrayList<IVDispatchList> dispatchListArrayList;
    private DataBaseHelper dataBaseHelper;

    public AllocateJobListViewAdapter(Context context, int layoutResourceId, ArrayList<IVDispatchList> dispatchListArrayList, DataBaseHelper dataBaseHelper) {
        super(context, layoutResourceId, dispatchListArrayList);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.dispatchListArrayList = dispatchListArrayList;
        this.dataBaseHelper = dataBaseHelper;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // A query with no matches leaves the list empty rather than restoring it. An empty
                // query only lands here when no open dispatch lists exist at all.
                if (filterResults.count == 0) {
                    dispatchListArrayList.clear();
                    notifyDataSetChanged();

                }
                else
                {
                    dispatchListArrayList.clear();
                    // The cast holds because both branches of performFiltering store an ArrayList
                    // of IVDispatchList in values.
                    ArrayList retresults = (ArrayList) filterResults.values;
                    dispatchListArrayList.addAll(retresults);
                    notifyDataSetChanged();
                }

            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence){
                FilterResults filterResults = new FilterResults();

                // A null or zero-length query takes the else branch and restores every open
                // dispatch list.
                if(charSequence != null && charSequence.length() != 0){
                    ArrayList<IVDispatchList> filterResultsData =  getFilteredResults(charSequence);
                        filterResults.values = filterResultsData;
                        filterResults.count = filterResultsData.size();
                }
                //return all open dispatch lists if the search is an empty string
                else{
                    ArrayList<IVDispatchList> originalList = dataBaseHelper.dispatchds.getAllOpenDispatchLists();
                    filterResults.values = originalList;
                    filterResults.count = originalList.size();
                }
               return filterResults;

            }
        };
    }

    /**
     * Filters a fresh database read rather than the current contents, so a broader query typed
     * after a narrower one still finds every match.
     */
    private ArrayList<IVDispatchList> getFilteredResults(CharSequence constraint) {
        ArrayList<IVDispatchList> filteredList = new ArrayList<IVDispatchList>();
        ArrayList<IVDispatchList> originalList = dataBaseHelper.dispatchds.getAllOpenDispatchLists();
        for(IVDispatchList dispatchList : originalList){
           // String.contains makes this a case-sensitive substring match: "Van" matches "Van 2"
           // but not "van 2".
           if(dispatchList.name.contains(constraint)){
                filteredList.add(dispatchList);
           }
        }

        return filteredList;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent){

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, null);
        }

        TextView dispatchListText = (TextView) row.findViewById(R.id.jobName);
        dispatchListText.setText(dispatchListArrayList.get(position).name);

        TextView countText = (TextView) row.findViewById(R.id.jobTagCount);
        // Runs one database query for each row every time that row is drawn. The shown number is
        // the size of the open dispatch tags found for this list's id.
        int count = dataBaseHelper.dispatchds.queryForOpenDispatchTagsInList(dispatchListArrayList.get(position).id).size();
        countText.setText(Integer.toString(count));

        return row;
    }
}
