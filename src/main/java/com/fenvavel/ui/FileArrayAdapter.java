/*
 * Shows a list of Option items, filling two text views per row with each option's name and data.
 * It keeps its own reference to the item list and reads from it directly in both getItem and
 * getView.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.util.Option;

import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<Option> {
			
	 private Context c;
	 private int id;
	 private List<Option> items;
		
     public FileArrayAdapter(Context context, int textViewResourceId,List<Option> objects) {
	
	  super(context, textViewResourceId, objects);
	  c = context;
	  id = textViewResourceId;
	  items = objects;
	
	}
	
     public Option getItem(int i)
	 { return items.get(i); }

     public View getView(int position, View convertView, ViewGroup parent) {
	
	 View v = convertView;
	
	 if (v == null) {
	
	  LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	  v = vi.inflate(id, null);
	
	  }
	
	 // A null option leaves the row untouched. A recycled view then still shows the text of
	 // whatever row used it before.
	 final Option o = items.get(position);
	
	 if (o != null) {
	
  TextView t1 = (TextView) v.findViewById(R.id.TextView01);
  TextView t2 = (TextView) v.findViewById(R.id.TextView02);
	
  // A text view missing from the inflated layout is skipped instead of being filled.
  if(t1!=null)
		t1.setText(o.getName());
		if(t2!=null)
   t2.setText(o.getData());
	
	        }
	
	return v;
		        }
			}
