/*
 * Feeds an ExpandableListView with four fixed groups of IVTag objects. Position 0 shows the red
 * list as not scanned, 1 the green list as scanned, 2 the yellow list as not at location, and any
 * higher position the unassigned list. getGroup, getChild and getChildrenCount share this
 * position-to-list mapping, so headers, rows and counts stay in step. A row or header view is
 * inflated through the activity's layout inflater only when no recycled view is passed in, and its
 * text and colour are set on every call.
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

import java.util.ArrayList;

public class TransferInventoryExpandableListViewAdapter extends BaseExpandableListAdapter {

    /**
     * The four lists are stored as the caller's objects, not copies, so each call reads their
     * current contents.
     */
    private ArrayList<IVTag> redTags;
    private ArrayList<IVTag> greenTags;
    private ArrayList<IVTag> yellowTags;
    private ArrayList<IVTag> unassignedTags;
    private Activity activity;
    /**
     * Dark green marks scanned tags, red marks tags not scanned, and yellow is shared by groups 2
     * and 3.
     */
    int detectedColor = Color.rgb(0, 128, 0);
    int undetectedColor = Color.rgb(205, 0, 0);
    int extraColor = Color.YELLOW;

    public TransferInventoryExpandableListViewAdapter(ArrayList<IVTag> redTags,
                                                      ArrayList<IVTag> greenTags, ArrayList<IVTag> yellowTags, ArrayList<IVTag> unassignedTags, Activity activity) {
        this.redTags = redTags;
        this.greenTags = greenTags;
        this.yellowTags = yellowTags;
        this.unassignedTags = unassignedTags;
        this.activity = activity;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View group = convertView;
        // A recycled view may still carry another group's label and colour, which is why both are
        // set below on every call and not only after inflating.
        if (group == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            group = inflater.inflate(R.layout.group_layout, null);
        }
        TextView tvGroup = (TextView) group.findViewById(R.id.tvGroup);
        tvGroup.setTextColor(Color.BLACK);
        // Any position of 3 or more falls to the last branch, so it gets the unassigned label with
        // the yellow background.
        if (groupPosition == 0){
            tvGroup.setText("Not Scanned Tags");
            group.setBackgroundColor(undetectedColor);
        }else if (groupPosition == 1){
            tvGroup.setText("Scanned Tags");
            group.setBackgroundColor(detectedColor);
        }else if (groupPosition == 2){
            tvGroup.setText("Tags Not At Location");
            group.setBackgroundColor(extraColor);
        }else{
            tvGroup.setText("Unassigned Tags");
            group.setBackgroundColor(extraColor);
        }
        return group;
    }

    @Override
    public IVTag getChild(int groupPosition, int childPosition) {
        // A childPosition outside the chosen list makes ArrayList.get throw
        // IndexOutOfBoundsException.
        if (groupPosition == 0){
            return redTags.get(childPosition);
        }else if (groupPosition == 1){
            return greenTags.get(childPosition);
        }else if (groupPosition == 2){
            return yellowTags.get(childPosition);
        }else{
            return unassignedTags.get(childPosition);
        }

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions inside a group, so the same id repeats across groups; hasStableIds
        // still reports true.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final IVTag child = getChild(groupPosition, childPosition);
        View childView = convertView;

        if (childView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            childView = inflater.inflate(R.layout.child_layout, null);
        }

        TextView tvChildName = (TextView) childView.findViewById(R.id.tvChildName);
        tvChildName.setTextColor(Color.BLACK);
        tvChildName.setText("   " + child.name);
        TextView tvChildRFID = (TextView) childView.findViewById(R.id.tvChildRFID);
        tvChildRFID.setText("   " + child.rfidNumber);

        // Groups 2 and 3 share the last branch, so both get yellow rows.
        if (groupPosition == 0){
            childView.setBackgroundColor(undetectedColor);
        } else if (groupPosition == 1){
            childView.setBackgroundColor(detectedColor);
        } else {
            childView.setBackgroundColor(extraColor);
        }
        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0){
            return redTags.size();
        }else if (groupPosition == 1){
            return greenTags.size();
        }else if (groupPosition == 2){
            return yellowTags.size();
        }else{
            return unassignedTags.size();
        }
    }

    @Override
    public ArrayList<IVTag> getGroup(int groupPosition) {
        if (groupPosition == 0){
            return redTags;
        }else if (groupPosition == 1){
            return greenTags;
        }else if (groupPosition == 2){
            return yellowTags;
        }else{
            return unassignedTags;
        }
    }

    @Override
    public int getGroupCount() {
        // Always four groups, even when a list is empty; an empty group shows its header with no
        // rows.
        return 4;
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
        // Only rows in the not-scanned group respond to selection.
        if (groupPosition == 0){
            return true;
        }else{
            return false;
        }
    }

}
