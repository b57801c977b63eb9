/*
 * Feeds an expandable list with three fixed groups, Warehouse, Truck and Job, each backed by its
 * own list of locations given at construction. getGroup, getGroupView, getChild and
 * getChildrenCount each switch on the group position to pick the name, color or list. getGroupView
 * takes its label from getGroup, and getChildView takes its location from getChild. Each child row
 * shows the location's name, type, street address and number of tags there.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.dbo.IVTLocation;

import java.util.ArrayList;

public class LocationListExpandableListViewAdapter extends BaseExpandableListAdapter {

	  private ArrayList<IVTLocation> warehouses;
	  private ArrayList<IVTLocation> trucks;
	  private ArrayList<IVTLocation> jobs;
	  private Context context;
	  
	 
	  public LocationListExpandableListViewAdapter(ArrayList<IVTLocation> warehouses,
	                                         ArrayList<IVTLocation> trucks,
	                                         ArrayList<IVTLocation> jobs, Context context) {
	    this.warehouses = warehouses;
	    this.trucks  =  trucks;
	    this.jobs = jobs;
	    this.context = context;
	  }

	 
	  //////////////////////////////////////////////////////////////////////////
	  /* (non-Javadoc)
	   * @see android.widget.ExpandableListAdapter#getGroup(int)
	   */
	  @Override
	  public String getGroup(int groupPosition) {
		  // Positions outside 0 to 2 fall into the default label, Warehouse, matching the fallback
		  // to the warehouse list in getChild and getChildrenCount.
		  String groupName = "";
		  switch(groupPosition) {
		  case 0:
		  default:
			  groupName = "Warehouse";
			  break;
		  case 1:
			  groupName = "Truck";
			  break;
		  case 2:
			  groupName = "Job";
			  break;
		  }
		  
	    return groupName;
	  }

	  /* (non-Javadoc)
	   * @see android.widget.ExpandableListAdapter#getGroupCount()
	   */
	  @Override
	  public int getGroupCount() {
	    // Fixed at three, so each group header shows even when its list is empty.
	    return 3;
	  }

	  /* (non-Javadoc)
	   * @see android.widget.ExpandableListAdapter#getGroupId(int)
	   */
	  @Override
	  public long getGroupId(int groupPosition) {
	    // The position doubles as the id, which does not change because the three groups keep
	    // their order.
	    return groupPosition;
	  }

	  /* (non-Javadoc)
	   * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	   */
	  @Override
	  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	      ViewGroup parent) {
	    // Get the group name to display
	    String groupName = getGroup(groupPosition);
	    // Get the group view in xml
	    if (convertView == null) {
	      LayoutInflater inflater =
	              (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      convertView = inflater.inflate(R.layout.location_group_layout, null);
	    }
	      // Each group gets its own shade of blue; any other position gets a transparent
	      // background instead of the Warehouse color its label falls back to.
	      switch(groupPosition){
	      case 0:
	    	  convertView.setBackgroundColor(Color.rgb(153, 196, 210));
	    	  break;
	      case 1:
	    	  convertView.setBackgroundColor(Color.rgb(193, 225, 236));
	    	  
	    	  break;
	    	  
	      case 2:
	    	  convertView.setBackgroundColor(Color.rgb(133, 187, 204));
	    	  break;
	      default:
	    	  convertView.setBackgroundColor(Color.TRANSPARENT);
	    	  break;
	      }
	    TextView tvGroup = (TextView) convertView.findViewById(R.id.tvGroup);
	    tvGroup.setSingleLine(true);
	    tvGroup.setText(groupName);

	    return convertView;
	  }

	  
	  /////////////////////////////////////////////////////////////////////////
	  /* (non-Javadoc)
	   * @see android.widget.ExpandableListAdapter#getChild(int, int)
	   */
	  @Override
	  public IVTLocation getChild(int groupPosition, int childPosition) {

		 // The child position is passed straight to the chosen list, so a position past its end
		 // throws IndexOutOfBoundsException.
		 switch(groupPosition){
		 case 0 :
			 return warehouses.get(childPosition);
		 case 1 :
			 return trucks.get(childPosition);
		 case 2 :
			 return jobs.get(childPosition);
		 default :
			 return warehouses.get(childPosition);
	    
		 }
	  }
	 

	  @Override
	  public long getChildId(int groupPosition, int childPosition) {
	    // Ids are unique only within a group: the first child of every group has id 0.
	    return childPosition;
	  }
	 
	  @Override
	  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	      View convertView, ViewGroup parent) {

	    if (convertView == null) {
	      LayoutInflater infalInflater =
	              (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      convertView = infalInflater.inflate(R.layout.row_location_listview_item, null);
	    }
	 
	    // Get child whose data will be stored in view
	    IVTLocation child = getChild(groupPosition, childPosition);
	    // Set the child name and address
	    TextView tvChild = (TextView) convertView.findViewById(R.id.jobName);
	    
	    tvChild.setText(child.locationName);

	    // Set the location type and address
	    String streetAddress = "";
	    // A null address leaves the text reading "Address: " with nothing after it.
	    if(child.dispatchStreetAddress != null){
	    	streetAddress = child.dispatchStreetAddress;
	    }
	    ((TextView) convertView.findViewById(R.id.subInfo)).setText("Location Type: " + child.getLocationTypeString() + "\nAddress: "  + streetAddress);
	    
	    ((TextView) convertView.findViewById(R.id.jobTagCount)).setText(Integer.toString(child.tagsAtLocation));

	    return convertView;
	  }

	  @Override
	  public int getChildrenCount(int groupPosition) {
	    int count;
		switch(groupPosition){
	    	
	    case 0:
	    	count = warehouses.size();
	    	
	    	break;
	    case 1:
	    	
	    	count = trucks.size();
	    	break;
	    case 2:
	    	
	    	count = jobs.size();
	    	break;
	    default:
	    	// Positions outside 0 to 2 count the warehouse list, matching getChild.
	    	count = warehouses.size();
	    
		}
		return count;
	     
	  }
	  
	  //////////////////////////////////////////////////////////////////////////
	  
	  @Override
	  public boolean hasStableIds() {
	    return true;
	  }

	  @Override
	  public boolean isChildSelectable(int groupPosition, int childPosition) {
	    // Every child can be selected, so child clicks are delivered to the list's listener.
	    return true;
	  }

}// end of class LocationListExpandableListViewAdapter
