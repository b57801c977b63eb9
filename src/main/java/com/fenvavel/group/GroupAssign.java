/*
 * Lets the user name a new group and pick which ungrouped tags go into it. onCreate loads the tags
 * that are in no group, wraps each in a CheckedListItem that carries its index, and then opens the
 * name prompt; the prompt stores the name in groupName, which the add button reads when saving.
 * Taps toggle checks, the search box filters the adapter, and the menu items check or uncheck the
 * listed rows. Saving inserts the group, takes the row id it returns, and inserts one tag-in-group
 * link per checked tag.
 */
package com.fenvavel.group;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVGroup;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInGroup;
import com.fenvavel.dialog.BasicDialogBuilder;
import com.fenvavel.ui.CheckedListItem;
import com.fenvavel.ui.SetupListAdapter;

import java.util.ArrayList;

public class GroupAssign extends ListActivity {
	
	protected ListView currentList;
    protected SetupListAdapter adapter;
    private GlobalState gs; 
	private DataBaseHelper myDbHelper;
	protected ArrayList<CheckedListItem> tagsList;
	protected ArrayList<IVTag> tags;
	/**
	 * Set only by the name dialog, and only when the entered name passes the uniqueness check; the
	 * add button uses it for the new group.
	 */
	private String groupName;
	
	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.checkbox_list_activity_view);
       gs = (GlobalState)getApplication();
	   myDbHelper = gs.getDbHelper();
	   tags = myDbHelper.tagsd.queryForTagsNotInAnyGroup();
	   tagsList = new ArrayList<CheckedListItem>();
       for (int i = 0; i < tags.size(); i ++){
    	   // The last argument is the tag's index in tags; it is read back later as
    	   // originalArrayPos to find the IVTag behind a checked row.
    	   tagsList.add(new CheckedListItem(tags.get(i).name, tags.get(i).rfidNumber, false, i));
       }
	   adapter = new SetupListAdapter(this, tagsList);
       setListAdapter(adapter); 
	   currentList = getListView();
       currentList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flips the checked flag on the tapped item and redraws the list so its checkbox
				// shows the change.
				adapter.getItem(position).checked = !adapter.getItem(position).checked;
				adapter.notifyDataSetChanged();
			}
       	});
       Button addButton = (Button)this.findViewById(R.id.button_box_ok);
       addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<IVTag> selectTags = new ArrayList<IVTag>();
				// The save loop reads items through getUnfilteredCount and getUnfilteredItem,
				// while the menu actions use getCount and getItem.
				for(int i = 0; i < adapter.getUnfilteredCount(); i ++){
					if (adapter.getUnfilteredItem(i).checked){
						selectTags.add(tags.get(adapter.getUnfilteredItem(i).originalArrayPos));
					}
				}
				// With nothing checked, no group is made, no dialog appears and the screen stays
				// open.
				if (selectTags.isEmpty()) {
					return;
				}
				int count = 0;
				try{
					// The -1 row id is replaced by the id that insertGroup returns, and each link
					// then refers to that id.
					IVGroup group = new IVGroup(-1L, groupName);
					group.rowId = myDbHelper.groupds.insertGroup(group);		
					for(IVTag tag : selectTags){
						IVTagInGroup tig = new IVTagInGroup(tag.rowId, group.rowId);
						myDbHelper.tigsd.insertTagInGroup(tig);
						count ++;
					}
				}catch (Exception e){
					Toast.makeText(getApplicationContext(), "ERROR: Tag addition failed", Toast.LENGTH_SHORT).show();
					GroupAssign.this.finish();
					return;
				}
				// count equals the number of links inserted. Three checked tags give "3 tag(s)
				// added into group", and confirming that dialog closes the screen.
				if (count > 0){
					String message = count + " tag(s) added into group";
					BasicDialogBuilder.showBasicAlertDialog(GroupAssign.this, "Group Assigned", message, true);
				}
				
			}
       });
	   Button cancelButton = (Button)this.findViewById(R.id.button_box_cancel);
	   cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}	
	   });
	   // On first show the name prompt has no message; later retries pass an error text.
	   showAskForGroupNameDialog("");
	}
	
	/**
	 * Each OK with an empty or taken name opens a fresh copy of this dialog with an error message,
	 * while the current copy animates away.
	 */
	private void showAskForGroupNameDialog(String msg){
		View dialogTextEntryView = getLayoutInflater().inflate(R.layout.dialog_text_entry, null);    
	    final EditText nameText = (EditText)dialogTextEntryView.findViewById(R.id.name);
	    TextView message = (TextView)dialogTextEntryView.findViewById(R.id.message);
	    message.setText(msg);
	    
	    SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
	     .setTitleText("Input New Group Name")
	     .setCustomImage(R.drawable.invisiicon72)
	     .setConfirmText("Ok!")
	     .setCancelText("Cancel")
	     .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
	        @Override
	        public void onClick(SweetAlertDialog sDialog) {
	        	String newName = nameText.getText().toString(); 
				if(!newName.equals("")){
					// Empty names never reach the database check. A non-empty name is tested
					// against the GROUP_NAME values in GROUPTABLE.
					boolean uniqueName = myDbHelper.isTableValueUnique("GROUPTABLE", "GROUP_NAME", newName);
					if (uniqueName){
						groupName = newName;
					}else{
						showAskForGroupNameDialog("Group Name Taken.");
					}
				}else{
					showAskForGroupNameDialog("Please enter a group name.");
				}
	        	sDialog.dismissWithAnimation();
	        }
	    })
	    .setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
	        @Override
	        public void onClick(SweetAlertDialog sDialog) {
	        	sDialog.dismiss();
	        	GroupAssign.this.finish();
	        }
	    })
	    .setCustomView(dialogTextEntryView);
	    // Back or an outside touch cannot close this dialog, so a group name is set before OK can
	    // be pressed; Cancel leaves the screen.
	    dialog.setCancelable(false);
	    dialog.show();
	    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_select_options_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Both submitting and each keystroke run the adapter's filter with the current text.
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
    	switch (item.getItemId()) {
	    	case R.id.action_check_all: 
	    		checkAllVisible(); 
	    		return true;
	        case R.id.action_uncheck_all: 
	        	uncheckAllVisible();
	        	return true;
    	default: return super.onOptionsItemSelected(item);}
    }
    
    /**
     * Checks every row that the adapter reports through getCount and getItem, then redraws the
     * list.
     */
    public void checkAllVisible(){
    	for(int i = 0; i < adapter.getCount(); i ++){
    		adapter.getItem(i).checked = true;  	
    	}
    	adapter.notifyDataSetChanged();
    }
    
    public void uncheckAllVisible(){
    	for(int i = 0; i < adapter.getCount(); i ++){
    		adapter.getItem(i).checked = false;  	
    	}
    	adapter.notifyDataSetChanged();
    }
}
