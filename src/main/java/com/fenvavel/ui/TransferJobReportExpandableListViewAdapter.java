/*
 * Feeds an ExpandableListView with one group per LocationChange, in list order. Each header
 * summarises one location, and its rows are the IVTag entries in that location's changes list.
 * Each row shows the tag name, plus either its barcode or its RFID number depending on readerType.
 * Every header and row gets the same red background.
 */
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
import com.fenvavel.objects.LocationChange;
import com.fenvavel.util.ReaderType;

import java.util.ArrayList;

public class TransferJobReportExpandableListViewAdapter extends BaseExpandableListAdapter {

    private ArrayList<LocationChange> locationChanges;
    private Activity activity;
    private ReaderType readerType;
    int undetectedColor = Color.rgb(205, 0, 0);

    /**
     * The list is stored as the caller's object, not a copy, so group counts and rows follow its
     * current contents.
     */
    public TransferJobReportExpandableListViewAdapter(ArrayList<LocationChange> locationChanges, Activity activity, ReaderType readerType) {
        this.locationChanges = locationChanges;
        this.activity = activity;
        this.readerType = readerType;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View group = convertView;

        // A view is inflated only when no recycled one is given; the text and colour below are
        // reset every time so a reused view shows this group.
        if (group == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            group = inflater.inflate(R.layout.group_layout, null);
        }

        LocationChange location = getGroup(groupPosition);
        TextView tvGroup = (TextView) group.findViewById(R.id.tvGroup);
        tvGroup.setTextColor(Color.BLACK);
        tvGroup.setTextSize(18);
        // For example, a location named Dock with 3 changes and 5 tags still there reads "Dock -
        // Out: 3 - Tags Left: 5".
        tvGroup.setText(location.location.locationName + " - Out: "
                + location.changes.size() + " - Tags Left: " + location.tagsAtLocation.size());
        group.setBackgroundColor(undetectedColor);
        return group;
    }

    @Override
    public IVTag getChild(int groupPosition, int childPosition) {
        LocationChange location = getGroup(groupPosition);
        return location.changes.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions inside a group, so the same id repeats across groups.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View childView = convertView;

        if (childView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            childView = inflater.inflate(R.layout.child_layout, null);
        }

        final IVTag child = getChild(groupPosition, childPosition);
        TextView tvChildName = (TextView) childView.findViewById(R.id.tvChildName);
        tvChildName.setTextColor(Color.BLACK);
        tvChildName.setText("   " + child.name);
        TextView tvChildRFID = (TextView) childView.findViewById(R.id.tvChildRFID);
        // Barcode readers label the second line with the barcode, and every other reader type
        // shows the indented RFID number.
        if (readerType == ReaderType.BARCODE) {
            tvChildRFID.setText("Barcode: " + child.barcode);
        } else {
            tvChildRFID.setText("   " + child.rfidNumber);
        }
        childView.setBackgroundColor(undetectedColor);
        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An out-of-range position makes ArrayList.get throw, as in getGroup.
        return locationChanges.get(groupPosition).changes.size();
    }

    @Override
    public LocationChange getGroup(int groupPosition) {
        return locationChanges.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return locationChanges.size();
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
        // Every row responds to selection, whatever its group.
        return true;
    }
}
