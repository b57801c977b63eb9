/*
 * Supplies an expandable list of IVGroup rows and their tags. Rows are green when detected and red
 * when not. Groups at or after otherJobIndex count as another job's and are yellow whatever their
 * detection. Child views, the child count and getChild each fetch the tag list through
 * getTagsInGroup with the shared database helper on every call. The rows therefore reflect
 * whatever that returns at draw time.
 */
package com.fenvavel.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVGroup;
import com.fenvavel.dbo.IVTag;

import java.util.ArrayList;

public class FixedTagJobGroupAdapter extends BaseExpandableListAdapter {

	private ArrayList<IVGroup> groupsInJob;
	private LayoutInflater li;
	/**
	 * First position treated as another job. With 5 groups and index 3, groups 3 and 4 are yellow
	 * and groups 0 to 2 use detection colors. An index at or above the group count makes no group
	 * yellow.
	 */
	private int otherJobIndex;
	private int detectedColor, undetectedColor, extraColor;
	private DataBaseHelper myDbHelper;
    private float groupTextSize;
    private float childTextSize;


	
	public FixedTagJobGroupAdapter(ArrayList<IVGroup> groupsInJob, int otherJobIndex, LayoutInflater li, DataBaseHelper myDbHelper)
	{
		//groups from otherJobIndex onward belong to another job
		this.groupsInJob = groupsInJob;
		this.otherJobIndex = otherJobIndex;
		this.li = li;
		// Dark green 0x008000 for detected, red 0xCD0000 for undetected, yellow for the other job.
		this.detectedColor = Color.rgb(0x00, 0x80, 0x00);
		this.undetectedColor = Color.rgb(0xCD, 0x00, 0x00);
		this.extraColor = Color.YELLOW;
		this.myDbHelper = myDbHelper;

        // Default sizes in sp. The setters change them only for rows drawn afterwards.
        groupTextSize = 24f;
        childTextSize = 21f;

		
	}
    public void setGroupTextSize(float sp){
        groupTextSize = sp;
    }
    public void setChildTextSize(float sp){
        childTextSize = sp;
    }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String group = getGroup(groupPosition).name;
		if (convertView == null) {
			convertView = li.inflate(R.layout.group_layout, null);
		}
		TextView groupText = (TextView) convertView
				.findViewById(R.id.tvGroup);
        groupText.setTextSize(groupTextSize);
		groupText.setText(group);
		
		// The other-job test comes first, so a detected group past the index is still painted
		// yellow.
		if(groupPosition >= otherJobIndex)
		{
			//Change color of group in other job
			convertView.setBackgroundColor(extraColor);
			
		}
		else
		{
			
			if(groupsInJob.get(groupPosition).detected)
			{
				//Change color of group to green
				convertView.setBackgroundColor(detectedColor);
			}
			else
			{
				//Change color of group to red
				convertView.setBackgroundColor(undetectedColor);
				
			}
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		IVTag child = getChild(groupPosition, childPosition);
		if (convertView == null) {
			convertView = li.inflate(R.layout.child_layout, null);
		}
		TextView childText = (TextView) convertView
				.findViewById(R.id.tvChildName);
        childText.setTextSize(childTextSize);
        childText.setText("   " + child.name);
		TextView childText1 = (TextView) convertView
				.findViewById(R.id.tvChildRFID);
        childText1.setTextSize(childTextSize);
        childText1.setText("   " + child.rfidNumber);
		if(groupPosition >= otherJobIndex)
		{
			//Change color of child in other job
			convertView.setBackgroundColor(extraColor);
			
		}
		else
		{
			
			// Fetches the tag list again instead of reusing child. It reaches the same element by
			// childPosition, so the color matches the text shown.
			if(groupsInJob.get(groupPosition).getTagsInGroup(myDbHelper).get(childPosition).detected)
			{
				//Change color of child to green
				convertView.setBackgroundColor(detectedColor);
			}
			else
			{
				//Change color of child to red
				convertView.setBackgroundColor(undetectedColor);
				
			}
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each call queries getTagsInGroup, so the count can differ between refreshes if the
		// stored tags change.
		return groupsInJob.get(groupPosition).getTagsInGroup(myDbHelper).size();
	}

	@Override
	public IVGroup getGroup(int groupPosition) {
		return groupsInJob.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupsInJob.size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public IVTag getChild(int groupPosition, int childPosition) {
		return groupsInJob.get(groupPosition).getTagsInGroup(myDbHelper).get(childPosition);
	}
	/**
	 * Takes effect only for rows drawn after this call. Rows already on screen keep their colors
	 * until the list redraws.
	 */
	public void setOtherJobIndex(int index)
	{
		this.otherJobIndex = index;
	}

}
