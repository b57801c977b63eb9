/*
 * Spinner adapter over tags that shows each tag's name with its RFID number beneath, and narrows
 * the choices by a typed term. The full list and the visible filtered list start out as the same
 * list. getCount, getItem, both view methods and item ids all read the filtered one, and each
 * filter run replaces it with a new list while the full list is kept. Ids are positions in the
 * filtered list, so a tag's id changes as the filter changes.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenvavel.dbo.IVTag;

import java.util.ArrayList;

public class TagSpinnerAdapter extends BaseAdapter implements SpinnerAdapter, Filterable {

	private ArrayList<IVTag> items;
	private ArrayList<IVTag> filteredItems;
	private Context c;
	private int id;
	private LayoutInflater inflater;

	public TagSpinnerAdapter(Context context, LayoutInflater inflater, ArrayList<IVTag> items) {
		this.c = context;
		this.inflater = inflater;
		// The closed spinner view uses the platform two-line layout, the same one the drop-down
		// inflates.
		this.id = android.R.layout.simple_list_item_2;
		this.items = items;
		this.filteredItems = items;
	}

	@Override
	public IVTag getItem(int position) {
		return filteredItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return filteredItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// The closed spinner reuses a passed-in view and only rebinds its two text views. The
		// drop-down below instead inflates a new row on every call, through the inflater given to
		// the constructor.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}

		IVTag i = filteredItems.get(position);

		if (i != null) {

			TextView name = (TextView)v.findViewById(android.R.id.text1);
			TextView rfid = (TextView)v.findViewById(android.R.id.text2);

			name.setText(i.name);
			rfid.setText(i.rfidNumber);

		}

		return v;
	}


	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View spinnerDropDownView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		IVTag i = filteredItems.get(position);

		if (i != null) {
			//get components of custom visualisation
			TextView name = (TextView)spinnerDropDownView.findViewById(android.R.id.text1);
			TextView rfid = (TextView)spinnerDropDownView.findViewById(android.R.id.text2);

			//set custom visualisation
			name.setText(i.name);
			rfid.setText(i.rfidNumber);
		}


		return spinnerDropDownView;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			/* (non-Javadoc)
			 * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
			 */
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				filteredItems = (ArrayList<IVTag>) results.values;
				notifyDataSetChanged();
			}

			/* (non-Javadoc)
			 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// A tag is kept when its lowercased name or RFID number contains the term. The
				// name is checked first, so no tag is added twice. An empty term keeps every tag,
				// and the term must be non-null.
				FilterResults results = new FilterResults();
				ArrayList<IVTag> filtered = new ArrayList<IVTag>();

				// Both sides are lowercased, so typing "Pump" matches a tag named "pump" or "Pump".
				CharSequence lowerCaseConstraint = constraint.toString().toLowerCase();


				for (int i = 0; i < items.size(); i++) {
					IVTag tag = items.get(i);
					if(tag.name.toLowerCase().contains(lowerCaseConstraint.toString())){
						filtered.add(tag);
					}else if(tag.rfidNumber.toLowerCase().contains(lowerCaseConstraint.toString())){
						filtered.add(tag);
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
