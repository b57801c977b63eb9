/*
 * Backs a two-level setup menu in which each group item carries its own list of menu items, shown
 * as children under that group's title. Group and child lookups index straight into these lists,
 * and the ids are the positions themselves. Rows are inflated from the activity's inflater only
 * when no view is offered for reuse. Each row's single text view is then rebound to the group or
 * item title.
 */
package com.fenvavel.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.objects.SetupMenuGroupItem;
import com.fenvavel.objects.SetupMenuItem;

import java.util.ArrayList;

public class SetupMenuExpandableListAdapter extends BaseExpandableListAdapter {
	
	private Activity activity;
	private ArrayList<SetupMenuGroupItem> groupItems;
	
	
	public SetupMenuExpandableListAdapter(ArrayList<SetupMenuGroupItem> groups, Activity a) {
		groupItems = groups;
		activity = a;
	}

    public SetupMenuItem getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).menuGroupItems.get(childPosition);
    }

    /**
     * The id is the child's position inside its group, so the first child of every group has id 0.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
            
    	// Fetched before the view is prepared; an out-of-range position throws here from the list
    	// lookup.
    	SetupMenuItem child = getChild(groupPosition, childPosition);
        
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.row_setup_menu_item, null);
        }
        
        TextView text = (TextView) convertView.findViewById(R.id.text1);
        text.setText(child.menuItemTitle);

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).menuGroupItems.size();
    }

    public SetupMenuGroupItem getGroup(int groupPosition) {
        return groupItems.get(groupPosition);
    }

    public int getGroupCount() {
        return groupItems.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        
    	if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.row_setup_menu_group, null);
            
        }
        SetupMenuGroupItem group = getGroup(groupPosition);
        TextView title = (TextView) convertView.findViewById(R.id.text1);
        title.setText(group.menuGroupTitle);

        return convertView;
    }

    /**
     * Ids are positions, so they stay tied to an item only while the group and child lists are not
     * reordered.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
