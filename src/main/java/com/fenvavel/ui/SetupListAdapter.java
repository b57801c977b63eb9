/*
 * Shows checkable items as rows of text and sub-text with their check mark, and filters them
 * case-insensitively. items holds the full set and filteredItems the visible subset read by
 * getCount, getItem and getView. Both start as the same list, and each filter run replaces
 * filteredItems with a fresh list while items stays as given. The check mark is read from each
 * item's checked field at bind time.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class SetupListAdapter extends ArrayAdapter<CheckedListItem> implements Filterable {
	private ArrayList<CheckedListItem> items;
	private ArrayList<CheckedListItem> filteredItems;
	private Context c;
	private int id;
	
	public SetupListAdapter(Context context, ArrayList<CheckedListItem> items) {
		super(context, android.R.layout.simple_list_item_checked, items);
		this.c = context;
		this.id = android.R.layout.simple_list_item_checked;
		this.items = items;
		filteredItems = items;
	}
	
	@Override
	public CheckedListItem getItem(int position) {
		return filteredItems.get(position);
	}
	
	@Override
	public int getCount() {
		return filteredItems.size();
	}
	
	/**
	 * Size of the full list, unaffected by filtering; pair it with getUnfilteredItem to reach
	 * items hidden by the current filter.
	 */
	public int getUnfilteredCount() {
		return items.size();
	}
	
	public CheckedListItem getUnfilteredItem(int position) {
		return items.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		
		CheckedListItem i = filteredItems.get(position);
		
		if (i != null) {
			CheckedTextView name = (CheckedTextView)v.findViewById(android.R.id.text1);
			
			if (name != null) {
				name.setText((i.text + "\n" + i.subText));
				// Set on every bind, so a reused row never keeps the check state of the item it
				// last showed.
				name.setChecked(i.checked);
			}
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
				filteredItems = (ArrayList<CheckedListItem>) results.values;
				notifyDataSetChanged();
			}
			
			/* (non-Javadoc)
			 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<CheckedListItem> filtered = new ArrayList<CheckedListItem>();
				
				// Runs on Filter's worker thread, and the constraint must be non-null because
				// toString is called on it. An empty constraint matches every item, since any
				// string contains the empty string, so the full list comes back as a new copy.
				CharSequence lowerCaseConstraint = constraint.toString().toLowerCase();
				
				for (int i = 0; i < items.size(); i++) {
					CheckedListItem item = items.get(i);
					String lowerCaseName = item.text.toLowerCase();
					String lowerCaseSubText = item.subText.toLowerCase();
					
					// Text is checked before sub-text: an item whose text matches is added without
					// testing its sub-text, so no item appears twice.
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
