/*
 * Shows database list items as two-line rows of name and sub-text, with a case-insensitive filter.
 * Two lists are kept: items is the full set, and filteredItems is what getCount, getItem and
 * getView read. They start as the same list, and publishResults swaps in a new filtered list,
 * leaving items untouched. Callers that need the full set use the unfiltered accessors.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fenvavel.util.DatabaseListItem;

import java.util.ArrayList;

public class SearchListAdapter extends ArrayAdapter<DatabaseListItem> implements Filterable {
	private ArrayList<DatabaseListItem> items;
	private ArrayList<DatabaseListItem> filteredItems;
	private Context c;
	private int id;
	
	public SearchListAdapter(Context context, ArrayList<DatabaseListItem> items) {
		super(context, android.R.layout.simple_list_item_1, items);
		this.c = context;
		this.id = android.R.layout.simple_list_item_1;
		this.items = items;
		filteredItems = items;
	}
	
	@Override
	public DatabaseListItem getItem(int position) {
		return filteredItems.get(position);
	}
	
	@Override
	public int getCount() {
		return filteredItems.size();
	}
	
	/**
	 * Counts the full list regardless of the current filter, so once a filter has run, positions
	 * here do not line up with getItem positions.
	 */
	public int getUnfilteredCount() {
		return items.size();
	}
	
	public DatabaseListItem getUnfilteredItem(int position) {
		return items.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		
		DatabaseListItem i = filteredItems.get(position);
		
		if (i != null) {
			TextView name = (TextView)v.findViewById(android.R.id.text1);
			
			if (name != null)
				name.setText((i.name + "\n" + i.subText));
		}
		
		return v;
	}
	
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			
			/* (non-Javadoc)
			 * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
			 */
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				filteredItems = (ArrayList<DatabaseListItem>) results.values;
				notifyDataSetChanged();
			}
			
			/* (non-Javadoc)
			 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs off the UI thread. The constraint must be non-null since toString is called
				// on it. An empty constraint is contained in every string, so all items are copied
				// into the result.
				FilterResults results = new FilterResults();
				ArrayList<DatabaseListItem> filtered = new ArrayList<DatabaseListItem>();
				
				CharSequence lowerCaseConstraint = constraint.toString().toLowerCase();
				
				for (int i = 0; i < items.size(); i++) {
					DatabaseListItem item = items.get(i);
					String lowerCaseName = item.name.toLowerCase();
					String lowerCaseSubText = item.subText.toLowerCase();
					
					// The name is checked first and the sub-text only when the name misses, so
					// each item lands in the result at most once, in its original order.
					if (lowerCaseName.contains(lowerCaseConstraint) || lowerCaseName.equalsIgnoreCase(lowerCaseConstraint.toString())) {
						filtered.add(items.get(i));
					}
					else if (lowerCaseSubText.contains(lowerCaseConstraint) || lowerCaseSubText.equalsIgnoreCase(lowerCaseConstraint.toString())) {
						filtered.add(items.get(i));
					}
				}
				
				results.count = filtered.size();
				results.values = filtered;
				
				return results;
			}
		};
		
		return filter;
	}
}
