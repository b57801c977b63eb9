/*
 * Feeds an expandable list whose groups are the entries of groupsInView followed by one last
 * group, dispatchGroup. Each group row shows its title on its listViewColor. Each child row shows
 * one tag from that group's extraTagsScanned, with its name and RFID number, on the same color.
 * getGroup maps positions to groups, and the child count and both row builders all go through it.
 */
package com.fenvavel.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.dbo.ExtraDispatchGroup;
import com.fenvavel.dbo.IVTag;

import java.util.ArrayList;

public class ExtraDispatchTagsExpandableListAdapter extends BaseExpandableListAdapter{

	ArrayList<ExtraDispatchGroup> groupsInView;
	ExtraDispatchGroup dispatchGroup;
	LayoutInflater li;
    private float groupTextSize;
    private float childTextSize;
	
	/**
	 * Both arguments are stored by reference, so later changes to them appear once the list
	 * redraws.
	 */
	public ExtraDispatchTagsExpandableListAdapter(ArrayList<ExtraDispatchGroup> groupsInView, ExtraDispatchGroup dispatchGroup, LayoutInflater layoutInflater)
	{
		this.groupsInView = groupsInView;
		this.dispatchGroup = dispatchGroup;
		li = layoutInflater;
        // Default sizes in sp. The setters change them only for rows drawn afterwards.
        groupTextSize = 18f;
        childTextSize = 14f;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ExtraDispatchGroup extraGroup = getGroup(groupPosition);
        if (convertView == null) {
            convertView = li.inflate(R.layout.group_layout, null);
        }
        convertView.setBackgroundColor(extraGroup.listViewColor);
        TextView groupText = (TextView) convertView
                .findViewById(R.id.tvGroup);
        groupText.setTextSize(groupTextSize);
        // Keeps a long title to one line so the group row height stays fixed.
        groupText.setSingleLine(true);
        groupText.setText(extraGroup.title);
        return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ExtraDispatchGroup extraGroup = getGroup(groupPosition);
        if (convertView == null) {
            convertView = li.inflate(R.layout.child_layout, null);
        }
        IVTag ivTag = extraGroup.extraTagsScanned.get(childPosition);
        TextView childText = (TextView) convertView
                .findViewById(R.id.tvChildName);
        childText.setTextSize(childTextSize);
        // The leading spaces indent the child text under its group title.
        childText.setText("   " + ivTag.name);
        TextView childText1 = (TextView) convertView
                .findViewById(R.id.tvChildRFID);
        childText1.setTextSize(childTextSize);
        childText1.setText("   " + ivTag.rfidNumber);
        convertView.setBackgroundColor(extraGroup.listViewColor);
        return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ExtraDispatchGroup extraGroup = getGroup(groupPosition);
		return extraGroup.extraTagsScanned.size();
		
	}

	@Override
	public ExtraDispatchGroup getGroup(int groupPosition) {
		// Any position at or past the list size returns dispatchGroup. With 3 groups in view,
		// position 3 is the dispatch group.
		if(groupPosition < groupsInView.size())
			return groupsInView.get(groupPosition);
		return dispatchGroup;
	}

	@Override
	public int getGroupCount() {
		// The extra 1 is the trailing dispatchGroup, so at least one group shows even when
		// groupsInView is empty.
		return groupsInView.size() + 1;
	}
    public void setGroupTextSize(float sp){
        groupTextSize = sp;
    }
    public void setChildTextSize(float sp){
        childTextSize = sp;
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
		return false;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// getChildView reads tags straight from the group, so returning null here does not affect
		// drawing.
		return null;
	}

}
