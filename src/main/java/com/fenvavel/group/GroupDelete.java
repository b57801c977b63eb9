/*
 * Lists every group with a checkbox and deletes the checked ones. onCreate loads all groups,
 * builds one CheckedListItem per group with an empty subtitle and its index, and wires taps,
 * search filtering and the check-all menu items to the shared adapter. The delete button removes
 * each checked group through groupds and then reports how many were removed.
 */
package com.fenvavel.group;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVGroup;
import com.fenvavel.ui.CheckedListItem;
import com.fenvavel.ui.SetupListAdapter;

import java.util.ArrayList;

public class GroupDelete extends ListActivity {

	protected ListView currentList;
	private GlobalState gs; 
	private DataBaseHelper myDbHelper;
	protected ArrayList<CheckedListItem> groupList;
	protected ArrayList<IVGroup> allGroups;
	protected SetupListAdapter adapter;
	
	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.checkbox_list_activity_view);	   
       gs = (GlobalState)getApplication();
	   myDbHelper = gs.getDbHelper();
	   allGroups = myDbHelper.groupds.queryForAllGroups();	
	   groupList = new ArrayList<CheckedListItem>();
       for (int i = 0; i < allGroups.size(); i ++){
    	   // Through originalArrayPos, the index i maps a checked row back to its IVGroup in
    	   // allGroups.
    	   groupList.add(new CheckedListItem(allGroups.get(i).name,"",false,i));
       }
	   adapter = new SetupListAdapter(this, groupList);
       setListAdapter(adapter); 
	   currentList = getListView();
       currentList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the tapped row and redraws the list.
				adapter.getItem(position).checked = !adapter.getItem(position).checked;
				adapter.notifyDataSetChanged();
			}
       	});
       Button deleteButton = (Button)this.findViewById(R.id.button_box_ok);
       deleteButton.setOnClickListener(new View.OnClickListener() {
      	@Override
      		public void onClick(View v) {
				int count = 0;
    	  		// Reads the checked flag on each item from getUnfilteredItem and looks up its
    	  		// group by originalArrayPos.
    	  		for(int i = 0; i < adapter.getUnfilteredCount(); i ++){
    	  			if (adapter.getUnfilteredItem(i).checked){
    	  				IVGroup selectedGroup = allGroups.get(adapter.getUnfilteredItem(i).originalArrayPos);
						// Each group is deleted as soon as it is found checked, and count tracks
						// how many delete calls ran.
						myDbHelper.groupds.deleteGroup(selectedGroup);
						count ++;
					}
				}
    	  		// With nothing checked, no dialog appears and the screen stays open. With two
    	  		// checked, the message reads "2 groups(s) removed".
    	  		if (count > 0){  			  	   	 	
					showGroupsRemovedDialog(count + " groups(s) removed");
				}
       	}
		});
       Button cancelButton = (Button)this.findViewById(R.id.button_box_cancel);
       // Cancel closes the screen without deleting anything.
       cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
       });
	}
	
	/**
	 * Confirming this result dialog closes the screen, so the list is not shown again after a
	 * delete.
	 */
	private void showGroupsRemovedDialog(String message){
		new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
	     .setCustomImage(R.drawable.invisiicon72)
	     .setTitleText("Group Delete")
	     .setContentText(message)
	     .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
	        @Override
	        public void onClick(SweetAlertDialog sDialog) {
	        	GroupDelete.this.finish();
	        	sDialog.dismissWithAnimation();
	        }
	    }).show();
	}
	
	@Override
    public void onDestroy(){
		super.onDestroy();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_select_options_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Both submitting and typing pass the text to the adapter's filter.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
            	adapter.getFilter().filter(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
            	adapter.getFilter().filter(newText);
                return true;
            }
        });
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Check all and uncheck all are handled here; any other item goes to the default handling.
    	switch (item.getItemId()) {
	    	case R.id.action_check_all: 
	    		checkAllVisible(); 
	    		return true;
	        case R.id.action_uncheck_all: 
	        	uncheckAllVisible();
	        	return true;
    	default: return super.onOptionsItemSelected(item);}
    }
    
    public void checkAllVisible(){
    	for(int i = 0; i < adapter.getCount(); i ++){
    		adapter.getItem(i).checked = true;  	
    	}
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * Clears the checked flag on every row that getCount reports, then redraws the list.
     */
    public void uncheckAllVisible(){
    	for(int i = 0; i < adapter.getCount(); i ++){
    		adapter.getItem(i).checked = false;  	
    	}
    	adapter.notifyDataSetChanged();
    }
}
