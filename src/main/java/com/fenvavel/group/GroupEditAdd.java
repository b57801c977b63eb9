/*
 * Builds a checkable, searchable list of tags for one group and applies the checked ones when OK
 * is pressed. onCreate takes the layout, the title prefix and the offered tags from three
 * overridable methods, so a subclass changes the screen by overriding them. tagsOffered runs only
 * after myDbHelper and group are set, so an override may use both. Tapping a row toggles its
 * check, and the search filters the adapter. Check all and uncheck all touch only the rows that
 * the filter leaves visible, while changeCheckedTags walks every item.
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
import android.widget.Toast;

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

/**
 * Adds the checked tags that are in no group to the group whose row id comes in the "_id" extra.
 * GroupEditDelete is this screen with the group's own tags, removing them.
 */
public class GroupEditAdd extends ListActivity {

	protected ListView currentList;
	protected SetupListAdapter adapter;
	private GlobalState gs;
	protected DataBaseHelper myDbHelper;
	protected ArrayList<CheckedListItem> tagsList;
	protected ArrayList<IVTag> tags;
	protected IVGroup group;

	public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(layout());
       gs = (GlobalState)getApplication();
	   myDbHelper = gs.getDbHelper();
	   // The row id falls back to -1 when the extra is absent, and the group's name is read at
	   // once for the title.
	   group = myDbHelper.groupds.queryForGroup(getIntent().getLongExtra("_id", -1));
	   setTitle(titlePrefix() + group.name);
	   tags = tagsOffered();
	   tagsList = new ArrayList<CheckedListItem>();
       // The last argument keeps each item's index in tags, so a checked item still maps to the
       // right tag after the adapter filters the list.
       for (int i = 0; i < tags.size(); i ++){
    	   tagsList.add(new CheckedListItem(tags.get(i).name, tags.get(i).rfidNumber, false, i));
       }
	   adapter = new SetupListAdapter(this, tagsList);
       setListAdapter(adapter);
	   currentList = getListView();
       currentList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the filtered rows that the adapter shows, so getItem toggles
				// the tapped row, and notifyDataSetChanged redraws its check mark.
				adapter.getItem(position).checked = !adapter.getItem(position).checked;
				adapter.notifyDataSetChanged();
			}
       	});
       Button okButton = (Button)this.findViewById(R.id.button_box_ok);
       okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeCheckedTags();
			}
       });
	   Button cancelButton = (Button)this.findViewById(R.id.button_box_cancel);
	   cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
	   });
	}

	protected int layout() {
		return R.layout.activity_group_edit_add;
	}

	protected String titlePrefix() {
		return "Add Tags: ";
	}

	protected ArrayList<IVTag> tagsOffered() {
		return myDbHelper.tagsd.queryForTagsNotInAnyGroup();
	}

	/** Adds the checked tags to the group; a dialog says how many. */
	protected void changeCheckedTags() {
		int count = 0;
		// A failing insert ends the loop. Tags inserted before it stay in the group, a toast
		// reports the error, and the screen closes without the count dialog.
		try{
			// Walks the unfiltered items, so checked tags hidden by the current search are still
			// added.
			for(int i = 0; i < adapter.getUnfilteredCount(); i ++){
				if (adapter.getUnfilteredItem(i).checked){
					// If tags holds A, B and C and the search shows only C, then C's item still
					// carries position 2, so tags.get(2) yields C.
					IVTag tag = tags.get(adapter.getUnfilteredItem(i).originalArrayPos);
					myDbHelper.tigsd.insertTagInGroup(new IVTagInGroup(tag.rowId, group.rowId));
					count ++;
				}
			}
		}catch (Exception e){
			Toast.makeText(getApplicationContext(), "ERROR: Tag addition failed", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// With nothing checked, no dialog shows and the screen stays open.
		if (count > 0){
			BasicDialogBuilder.showBasicAlertDialog(this, "Group Edit", count + " tag(s) added into group", true);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_select_options_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
            	adapter.getFilter().filter(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
            	// Both typing and submitting filter the list, so it follows each keystroke.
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
    	// Items this screen doesn't handle go to ListActivity's default handling.
    	default: return super.onOptionsItemSelected(item);}
    }

    /**
     * Rows hidden by the current search keep their check state, and changeCheckedTags still acts
     * on them.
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
