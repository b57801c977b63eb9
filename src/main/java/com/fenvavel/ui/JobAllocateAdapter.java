/*
 * Shows an expandable list with exactly two groups. Group 0 lists dispatchTags under an
 * "Allocated" header on red, and group 1 lists scannedTags under an "Unallocated" header on green.
 * Each child shows the tag name and either its barcode or its RFID number, depending on
 * readerType, on a background set by that tag's detected flag. getGroup, getChildrenCount and
 * getChild all send position 0 to dispatchTags and any other position to scannedTags, reading both
 * lists live on each draw.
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
import com.fenvavel.dbo.IVDispatchTag;
import com.fenvavel.util.ReaderType;

import java.util.ArrayList;

public class JobAllocateAdapter extends BaseExpandableListAdapter {
	
	LayoutInflater inflater;
	ArrayList<IVDispatchTag> dispatchTags;
    ArrayList<IVDispatchTag> scannedTags;
	DataBaseHelper myDbHelper;
	int detectedColor, undetectedColor;
    ReaderType readerType;

	public JobAllocateAdapter(LayoutInflater maintInflater, ArrayList<IVDispatchTag> mDispatchTags, ArrayList<IVDispatchTag> scannedTags, DataBaseHelper dataBaseHelper, ReaderType readerType)
	{
		this.detectedColor = Color.rgb(0x00, 0x80, 0x00);
		this.undetectedColor = Color.rgb(0xCD, 0x00, 0x00);
		dispatchTags = mDispatchTags;
		inflater = maintInflater;
		myDbHelper = dataBaseHelper;
        this.scannedTags = scannedTags;
        this.readerType = readerType;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The header carries the current list size, such as "Allocated: 4 items", so it updates
		// whenever the list redraws.
		String group = getGroup(groupPosition);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_layout, null);
		}
		TextView groupText = (TextView) convertView.findViewById(R.id.tvGroup);
		groupText.setTextColor(Color.BLACK);
		groupText.setText(group);
        // Header colors depend only on the position, not on the detected flags of the group's
        // children.
        if(groupPosition == 0)
        {
            convertView.setBackgroundColor(undetectedColor);
        } else
        {
            convertView.setBackgroundColor(detectedColor);
        }
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		IVDispatchTag child = getChild(groupPosition, childPosition);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.child_layout, null);
		}
		TextView childText = (TextView) convertView.findViewById(R.id.tvChildName);
		childText
				.setTextColor(Color.BLACK);
		// getTagObject is called once for each field shown, so twice per child row.
		childText.setText("   " + child.getTagObject(myDbHelper).name);

		TextView childText1 = (TextView) convertView.findViewById(R.id.tvChildRFID);
        // Any reader type other than BARCODE shows the bare RFID number with no label.
        if(readerType == ReaderType.BARCODE){
            childText1.setText("Barcode: " + child.getTagObject(myDbHelper).barcode);
        }
        else{
            childText1.setText(child.getTagObject(myDbHelper).rfidNumber);
        }

        if(child.detected)
            convertView.setBackgroundColor(detectedColor);
        else
            convertView.setBackgroundColor(undetectedColor);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
        // Positions other than 0 map to scannedTags, which matches the fixed group count of 2.
        if(groupPosition == 0)
            return dispatchTags.size();
        else
            return scannedTags.size();
    }

	@Override
	public String getGroup(int groupPosition) {
        if(groupPosition == 0)
		    return "Allocated: " + dispatchTags.size() + " items";
        else
            return "Unallocated: " + scannedTags.size() + " items";
    }

	@Override
	public int getGroupCount() {
        return 2;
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
		// Children cannot be selected, so tapping a tag row does nothing.
		return false;
	}

	@Override
	public IVDispatchTag getChild(int groupPosition, int childPosition) {
        if(groupPosition == 0)
            return dispatchTags.get(childPosition);
        else
            return scannedTags.get(childPosition);
    }

}
