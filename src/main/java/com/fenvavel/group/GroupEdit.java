/*
 * Lists all groups and opens an edit dialog for the tapped one. The tapped group is kept in
 * selectedGroup, and all three dialog buttons use it. OK renames the group in the database and in
 * the list when the new name is unique. Remove Tags and Add Tags start other screens, passing the
 * group's row id as the _id extra.
 */
package com.fenvavel.group;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVGroup;

import java.util.ArrayList;

public class GroupEdit extends ListActivity {

	private GlobalState gs; 
	private DataBaseHelper myDbHelper;
	ArrayList<IVGroup> allGroups;
	ArrayAdapter<IVGroup> adapter;
	
	final int DIALOG_GROUPEDIT = 0;
	EditText textField;
	IVGroup selectedGroup;
	
	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.custom_list_activity_view);
       gs = (GlobalState)getApplication();
	   myDbHelper = gs.getDbHelper();
	   allGroups = myDbHelper.groupds.queryForAllGroups();
	   
	   // ArrayAdapter labels each row with its item's toString and holds allGroups itself, so
	   // notifyDataSetChanged after a rename redraws from the same objects.
	   adapter = new ArrayAdapter<IVGroup>(this, android.R.layout.simple_list_item_1, android.R.id.text1, allGroups);
       setListAdapter(adapter); 
       ListView list = getListView();
       list.setTextFilterEnabled(true);
       list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When clicked, show a editing dialog for selected item
				selectedGroup = adapter.getItem(position);
     			// selectedGroup must be set before the dialog is built, because the hint and every
     			// button read it.
     			showGroupEditDialog("");
			}
       	});
	}
 
	private void showGroupEditDialog(String msg){
		final View dialogTextEntryView = getLayoutInflater().inflate(R.layout.dialog_text_entry, null);    
	    final EditText newGroupName = (EditText)dialogTextEntryView.findViewById(R.id.name);
	    TextView message = (TextView)dialogTextEntryView.findViewById(R.id.message);
	    message.setText(msg);
	    // The field starts empty and the hint shows the current name, for example "Update Name:
	    // Tools" for a group named Tools.
	    newGroupName.setText("");
        newGroupName.setHint("Update Name: " + selectedGroup.name);
	    
	    new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
	     .setTitleText("Edit Group")
	     .setCustomImage(R.drawable.invisiicon72)
	     .setConfirmText("Ok!")
	     .setCancelText("Remove Tags")
	     .setNeutralText("Add Tags")
	     .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
	        @Override
	        public void onClick(SweetAlertDialog sDialog) {
	        	String newName = newGroupName.getText().toString();
				// An empty name changes nothing and just closes the dialog. A taken name opens a
				// new dialog with an error message while this one closes.
				if (newName != null && newName.length() > 0){
					boolean uniqueName = myDbHelper.isTableValueUnique("GROUPTABLE", "GROUP_NAME", newName);
					if (uniqueName){
						// The name is changed on the shared object first, so updateGroup writes
						// that same instance and the adapter redraws it.
						selectedGroup.name = newName;
						myDbHelper.groupds.updateGroup(selectedGroup);
						adapter.notifyDataSetChanged();
					}else{
						showGroupEditDialog("Group name taken. Please choose another group name.");
					}
				}
	        	sDialog.dismissWithAnimation();
	        }
	    })
	    .setCancelButton("Remove Tags", new SweetAlertDialog.OnSweetClickListener() {
	        @Override
	        public void onClick(SweetAlertDialog sDialog) {
	        	//Goto the update group activity
  				Intent activity = new Intent(GroupEdit.this, GroupEditDelete.class);
  				// The group's row id is passed as the long extra _id, and the edit dialog closes
  				// once the new screen has been started.
  				activity.putExtra("_id", selectedGroup.rowId);
  				startActivity(activity);
	        	sDialog.dismissWithAnimation();
	        }
	    })
	    .setNeutralClickListener(new SweetAlertDialog.OnSweetClickListener() {
	        @Override
	        public void onClick(SweetAlertDialog sDialog) {
	        	//Goto the update group activity
				Intent activity = new Intent(GroupEdit.this, GroupEditAdd.class);
				// Same hand-off as Remove Tags, but it starts GroupEditAdd.
				activity.putExtra("_id", selectedGroup.rowId);
				startActivity(activity);
	        	sDialog.dismissWithAnimation();
	        }
	    })
	    .setCustomView(dialogTextEntryView)
	    .show();
	}
}
