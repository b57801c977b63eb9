package com.fenvavel.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.dbo.IVTag;

import java.util.ArrayList;

/**
 * There are three fixed groups: 0 is tags not at the location, 1 is tags scanned for transfer, and
 * 2 is tags already there. The same index picks the list, the title and the colour in every
 * method.
 */
public class TransferExpandableListView extends BaseExpandableListAdapter {

	private Activity activity;
	private ArrayList<IVTag> tagsAtLocation;
	private ArrayList<IVTag> tagsToTransfer;
	private ArrayList<IVTag> tagsNotAtLocation;
	
	/**
	 * rgb(0, 128, 0) is a darker green for scanned rows, and rgb(205, 0, 0) is a darker red for
	 * missing ones.
	 */
	int detectedColor = Color.rgb(0, 128, 0);
	int undetectedColor = Color.rgb(205, 0, 0);
	int extraColor = Color.YELLOW;

	public TransferExpandableListView(ArrayList<IVTag>tagsAtLocation, ArrayList<IVTag>tagsToTransfer, ArrayList<IVTag> tagsNotAtLocation, Activity a) {
		
		this.tagsAtLocation = tagsAtLocation;
		this.tagsToTransfer = tagsToTransfer;
		this.tagsNotAtLocation = tagsNotAtLocation;
		this.activity = a;
		
	}

	public IVTag getChild(int groupPosition, int childPosition) {
		
		//return the tag child
		
		if(groupPosition == 0)
		{	//return from the not at location list
			return tagsNotAtLocation.get(childPosition);
		}
		else if (groupPosition == 1)
		{	//return from the transfer list
			return tagsToTransfer.get(childPosition);
		}
		else
		{	//return from the at location list
			// Any index other than 0 or 1 falls through to the at-location list.
			return tagsAtLocation.get(childPosition);
		}
	}

	public long getChildId(int groupPosition, int childPosition) {
		//return the child Id
		
		return childPosition;
	}

	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		IVTag child = getChild(groupPosition, childPosition);

		// The background is set on every call, so a recycled row takes the colour of its current
		// group.
		if (convertView == null) {
			//inflate the child row layout
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.child_layout, null);
		}

		//populate the child with the tag name and rfid number
		TextView child_name = (TextView) convertView.findViewById(R.id.tvChildName);
		child_name.setTextColor(Color.BLACK);
		// The leading spaces indent child text under the group title.
		child_name.setText("   " + child.name);
		TextView child_rfid = (TextView) convertView.findViewById(R.id.tvChildRFID);
		child_rfid.setText("   " + child.rfidNumber);

		//colour the background by group
		
	
		if(groupPosition == 0)
		{	//the tag is not at the location
			convertView.setBackgroundColor(undetectedColor);
		}
		else if (groupPosition == 1)
		{	//the tag has been scanned at the location
			convertView.setBackgroundColor(detectedColor);
		}
		else
		{	//the tag is already at the location
			convertView.setBackgroundColor(extraColor);
		}

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		//return the amount of children in each of the groups
		if(groupPosition == 0){
			return tagsNotAtLocation.size();
		}else if(groupPosition == 1){
			return tagsToTransfer.size();
		}else{
			return tagsAtLocation.size();
		}
	}

	public ArrayList<IVTag> getGroup(int groupPosition) {
		// return parent group of children
		
		if(groupPosition == 0)
		{
			return tagsNotAtLocation;
		}
		else if (groupPosition == 1)
		{
			return tagsToTransfer;
		}
		else
		{
			return tagsAtLocation;
		}
		
	}

	public int getGroupCount() {
		// Always 3, even when a list is empty, so an empty group still shows its header.
		return 3;
	}

	public long getGroupId(int groupPosition) {
		
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			//inflate the group row layout
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.group_layout, null);
			
		}
		//set up the group title text view
		TextView tvGroup = (TextView) convertView.findViewById(R.id.tvGroup);
		tvGroup.setTextColor(Color.BLACK);
				
		//set the text views and background colours of each of the groups
		if(groupPosition == 0)
		{
			tvGroup.setText("Tags not at location.");
			convertView.setBackgroundColor(undetectedColor);
		}
		else if(groupPosition == 1)
		{
			tvGroup.setText("Tags scanned at location");
			convertView.setBackgroundColor(detectedColor);
		}
		else
		{	
			tvGroup.setText("Tags already at location");
			convertView.setBackgroundColor(extraColor);
		}
		
		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition){
		//only tags not at the location are selectable
		if(groupPosition==0){
			return true;
		}else{
			return false;
		}
	}

}
