/*
 * Lists locations with their name, type, address and tag count, and narrows them by a
 * case-insensitive search of names. The full list is kept as given, and a separate copy holds what
 * is shown. The filter builds its matches from the full list on a worker thread, then replaces the
 * copy's contents. getCount, getItem and getView read only the copy.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.dbo.IVTLocation;

import java.util.ArrayList;

public class LocationListViewAdapter extends BaseAdapter implements Filterable {
	
	
	private Context context;
	private ArrayList<IVTLocation> locationArrayList;
	private ArrayList<IVTLocation> filteredLocationArrayList;
	
	
	public LocationListViewAdapter(Context context, ArrayList<IVTLocation> locationArrayList) {
	
		 this.context = context;
		 this.locationArrayList = locationArrayList;
		 // A copy rather than the same list, so clearing it in publishResults never empties the
		 // source list.
		 this.filteredLocationArrayList = new ArrayList<IVTLocation>(locationArrayList);
	 
	}

	public Filter getFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// No matches clears the shown list; notifying in both branches makes the list view
				// redraw with the new count.
				if (results.count == 0) {
					filteredLocationArrayList.clear();
					notifyDataSetChanged();
				} else {
					filteredLocationArrayList.clear();
					ArrayList<IVTLocation> filtered = (ArrayList<IVTLocation>) results.values;
					filteredLocationArrayList.addAll(filtered);
					notifyDataSetChanged();
				}
			}

			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				 ArrayList<IVTLocation> tempList;
				// constraint is the result from text you want to filter
				// against.
				if ((constraint != null) && (constraint.length() != 0)) {
					tempList = getFilteredResults(constraint);
					
					// add filtered result to the filterResults
					filterResults.values = tempList;
					filterResults.count = tempList.size();
				} else {
					// No search text hands over the full list itself; publishResults then copies
					// its items into the shown list.
					filterResults.values = locationArrayList;
					filterResults.count = locationArrayList.size();
				}
				return filterResults;
			}
		};
	}// end getFilter method

	public int getCount() {
		return filteredLocationArrayList.size();
	}

	@Override
	public IVTLocation getItem(int position) {
		return filteredLocationArrayList.get(position);
	}

	private ArrayList<IVTLocation> getFilteredResults(CharSequence constraint) {

		ArrayList<IVTLocation> list = new ArrayList<IVTLocation>();

		for (IVTLocation location : locationArrayList) {

			// Both sides are lowercased, so "ware" matches "Main Warehouse".
			if (location.locationName.toLowerCase().contains(constraint.toString().toLowerCase())) {

				list.add(location);
				
			}
		}
		return list;
	}



	@Override
	  public long getItemId(int position) {
	    // Ids are positions in the shown list, so an item's id changes when the filter changes.
	    return position;
	  }

	@Override
public View getView(int position, View convertView, ViewGroup parent) {
    
	View row = convertView;

    if (row == null) {
      LayoutInflater layoutInflater =
              (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      row = layoutInflater.inflate(R.layout.row_location_listview_item, null);
    }

    
    // This indexes the filtered copy, the same list getCount measures, so positions stay in range.
    IVTLocation location = filteredLocationArrayList.get(position);

    TextView txtJobTitle =
            (TextView) row.findViewById(R.id.jobName);
    txtJobTitle.setText(location.locationName);
    
    
    String streetAddress = "";
    // A null address leaves the text reading "Address: " with nothing after it.
    if(location.dispatchStreetAddress != null){
    	streetAddress = location.dispatchStreetAddress;
    }
    ((TextView) row.findViewById(R.id.subInfo)).setText("Location Type: " + location.getLocationTypeString() + "\nAddress: "  + streetAddress);
    
    TextView txtTagCount = (TextView) row.findViewById(R.id.jobTagCount);
    txtTagCount.setText(Integer.toString(location.tagsAtLocation));
    
    return row;
  }// end getView method

}// end LocationListViewAdapter
