/*
 * Shows every stored tag as a searchable list of name and RFID, and opens the tapped tag in
 * ActivityTagEditInfo by its row id. loadTags builds allTags and a matching item list, and the
 * click handler maps each row back to allTags through originalArrayPos. Any return from the edit
 * screen rebuilds both lists and the adapter.
 */
package com.fenvavel;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.ui.FenvavelListViewActivity;
import com.fenvavel.ui.SearchListAdapter;
import com.fenvavel.util.DatabaseListItem;

import java.util.ArrayList;

/**
 * Lists every tag by name and RFID. A tap opens the tag in ActivityTagEditInfo, and the list is
 * reloaded when that screen returns.
 */
public class TagEdit extends FenvavelListViewActivity
{
	private static final int REQUEST_EDIT_TAG = 1;

	protected ListView currentList;
	protected ArrayList<IVTag> allTags;
	protected ArrayList<DatabaseListItem> databaseItemList;
	protected SearchListAdapter adapter;
	private DataBaseHelper myDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_edit);

		myDbHelper = ((GlobalState)getApplication()).getDbHelper();

		loadTags();

		currentList = getListView();
		currentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// originalArrayPos keeps this right while the list is filtered
				IVTag selectedTag = allTags.get(adapter.getItem(position).originalArrayPos);
				Intent intent = new Intent(TagEdit.this, ActivityTagEditInfo.class);
				intent.putExtra(ActivityTagEditInfo.TAGID, selectedTag.rowId);
				// The request code is not checked on return, so onActivityResult reloads for any
				// result, a cancel included.
				startActivityForResult(intent, REQUEST_EDIT_TAG);
			}
		});
	}

	private void loadTags()
	{
		allTags = myDbHelper.tagsd.queryForAllTags();
		databaseItemList = new ArrayList<DatabaseListItem>();
		for (int i = 0; i < allTags.size(); i++)
		{
			// i is each item's index in allTags, and the click handler looks the tag up in allTags
			// through originalArrayPos, so both lists are rebuilt together here.
			databaseItemList.add(new DatabaseListItem(i, allTags.get(i).name, allTags.get(i).rfidNumber));
		}
		// Each call builds a fresh adapter, and the search listeners read the adapter field only
		// when they run, so later searches filter the new one.
		adapter = new SearchListAdapter(this, databaseItemList);
		setListAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		//Refresh
		loadTags();
	}

	/**
	 * Sets up the search view that filters the tag list.
	 *
	 * @return true so the menu is shown
	 * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.search_options_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newText)
			{
				adapter.getFilter().filter(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				adapter.getFilter().filter(query);
				return true;
			}
		});
		return true;
	}
}
