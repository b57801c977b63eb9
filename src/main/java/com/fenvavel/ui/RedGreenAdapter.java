package com.fenvavel.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.util.Tag;

import java.util.ArrayList;

/**
 * RedGreenAdapter is used to show the tag name, the rfid number and 
 * to set the background color 
 */
public class RedGreenAdapter extends ArrayAdapter<Tag> {

	private LayoutInflater mInflater;
	ArrayList<Tag> tagsInJob;
	
	public RedGreenAdapter(LayoutInflater inflater, Context context, int layoutResourceID,	ArrayList<Tag> listOfTags) {
		super(context, layoutResourceID, listOfTags);
		this.mInflater = inflater;
		this.tagsInJob = listOfTags;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View row = convertView;
    	
    	// Recycled rows keep their old background, so one of the two colours must be set on every
    	// call.
    	if (row == null) {
    		row =  mInflater.inflate(R.layout.tag_name_des_row, null);
    	}

    	//Sets the tag name
    	TextView desTV = (TextView) row.findViewById(R.id.desView);
    	// Black text is set so it stays readable on both the green and the red background.
    	desTV.setTextColor(Color.BLACK);
    	// tagsInJob is the list given to ArrayAdapter, so the position matches getCount.
    	desTV.setText(tagsInJob.get(position).name);
    	
    	//Sets the rfid number
    	TextView rfidTV = (TextView) row.findViewById(R.id.rfidView);
    	rfidTV.setTextColor(Color.BLACK);
    	rfidTV.setText(tagsInJob.get(position).rfid);
    	
    	//Set the background to green if the tag has been found otherwise set it to red
    	if (tagsInJob.get(position).detected) {
    		row.setBackgroundColor(Color.GREEN);
    	}
    	else {
    		row.setBackgroundColor(Color.RED);
    	}

        return row;
    }
}
