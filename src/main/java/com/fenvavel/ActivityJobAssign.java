/*
 * Lets the user name a new job, tick tags from a list of every stored tag, and save the job with
 * one link row per ticked tag. onCreate loads all tags, wraps each in a CheckedListItem that
 * records its index in allTags, and opens a name dialog at once. That dialog's confirm stores
 * jobName only when the helper reports it unique, and otherwise reopens the dialog with a message.
 * The OK button collects ticked items from the adapter's unfiltered list, maps them back through
 * the stored index, inserts the job, then one IVTagInJob per tag, and reports the result in a
 * dialog whose confirm closes the activity. Search text filters the list, and the menu's check and
 * uncheck items act on the adapter's current count.
 */
package com.fenvavel;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.ui.CheckedListItem;
import com.fenvavel.ui.SetupListAdapter;
import com.fenvavel.util.ToolBox;

import java.util.ArrayList;
import java.util.Objects;

public class ActivityJobAssign extends ListActivity
{
    /**
     * Application object cast in onCreate; it supplies the database helper.
     */
    private GlobalState gs;
    private DataBaseHelper myDbHelper;
    protected SetupListAdapter adapter;
    protected ArrayList<CheckedListItem> tagsList;
	protected ListView currentList;
	/**
	 * Every stored tag, loaded once in onCreate; a CheckedListItem's originalArrayPos indexes into
	 * this list.
	 */
	private ArrayList<IVTag> allTags;
	
	/**
	 * Stays null until the name dialog confirms a name the database reports as unique.
	 */
	private String jobName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.checkbox_list_activity_view);
	    
	    gs = (GlobalState)getApplication();
	    myDbHelper = gs.getDbHelper();
	    allTags = myDbHelper.tagsd.queryForAllTags();
	    
		int tagqt = allTags.size();
		tagsList = new ArrayList<CheckedListItem>(tagqt);
		
		for(int i = 0; i < tagqt; i++)
			tagsList.add(new CheckedListItem(allTags.get(i).name, allTags.get(i).rfidNumber, false, i));		
        
		adapter = new SetupListAdapter(this, tagsList);
	    setListAdapter(adapter);
	    
	    currentList = getListView();
	    currentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        @Override
	        public void onItemClick( AdapterView<?> parent, View item, int position, long id) 
	        {
	        	// Only the item's checked flag is flipped; notifyDataSetChanged then redraws the
	        	// row so its checkbox matches.
	        	adapter.getItem(position).checked = !adapter.getItem(position).checked;
	            adapter.notifyDataSetChanged();	            
	        }
	    });
	    
	    Button okbutton = (Button) findViewById(R.id.button_box_ok);
	    okbutton.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				ArrayList<IVTag> checkedTags = new ArrayList<IVTag>();				
				
				// Walks the adapter's unfiltered items, not getCount() as checkAllVisible does, so
				// the items checked are gathered regardless of the current search text.
				for(int i = 0; i < adapter.getUnfilteredCount(); i++)
				{
					if(adapter.getUnfilteredItem(i).checked)
					{
						checkedTags.add(allTags.get(adapter.getUnfilteredItem(i).originalArrayPos));
					}
				}
				// With no tags checked no job is made, and the activity stays open for a choice.
				if(checkedTags.size() == 0)
					return;
				int tagCount = 0;
				try
				{
					// The -1L row id is replaced on the next line by the id insertJob returns; the
					// job gets a fresh UUID and the current time.
					IVJob job = new IVJob(-1L, jobName, 0L, 0L, IVJob.JOB_TYPE_FIXED, ToolBox.generateUUID(), System.currentTimeMillis());
					job.rowId = myDbHelper.jobsd.insertJob(job);
					
					for(int i = 0; i < checkedTags.size(); i++)
					{
				    	long tagid = checkedTags.get(i).rowId;
				    	String tagCloudUUID = checkedTags.get(i).cloudUUID;
				    	// Each link holds both the local row ids and the cloud UUIDs of the tag
				    	// and the job, so it needs job.rowId from the insert above.
				    	IVTagInJob tij = new IVTagInJob(ToolBox.generateUUID(), System.currentTimeMillis(), tagid, job.rowId, 0L, 0L, tagCloudUUID, job.cloudUUID);
						myDbHelper.tijsd.insertTagInJob(tij);
				    	tagCount++;
					}				
				}
				catch (Exception e) 
				{
					e.printStackTrace();	
					// The result dialog is shown and finish() follows straight away, so the
					// activity closes on any failure.
					showTagAdditionDialog("ERROR: Tag addition failed");
					finish();
					return;
				}
				// tagCount is the number of tags checked, as any failure jumps to the catch.
				if(tagCount > 0)
				{
					showTagAdditionDialog(tagCount + " tag(s) added into job: " + jobName);
				}
			}
		});
	    
	    Button cancelbutton = (Button) findViewById(R.id.button_box_cancel);
	    cancelbutton.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	    
		// The name is asked for before any tag is chosen; the empty string leaves the message line
		// blank.
		showAskForJobNameDialog("");
	}
	
	private void showTagAdditionDialog(String message)
	{
		// Its confirm calls finish(), so after a result the user is returned to the previous
		// screen.
		final SweetAlertDialog tagAdditionDialog = new SweetAlertDialog(ActivityJobAssign.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
		tagAdditionDialog.setCustomImage(R.drawable.invisiicon72);
		tagAdditionDialog.setTitleText("Job Assignment")
        .setContentText(message)
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(SweetAlertDialog sDialog) 
            { 
            	finish();
            	sDialog.dismissWithAnimation();    
           	}
        })
        .show();		
	}
	
	private void showAskForJobNameDialog(String message)
	{
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_text_entry, null);
		final EditText nameText = (EditText)dialogView.findViewById(R.id.name);
		final TextView textViewMessage = (TextView)dialogView.findViewById(R.id.message);
		textViewMessage.setText(message);
		
		final SweetAlertDialog jobNameDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
		.setTitleText("Input New Job Name")
		.setCustomImage(R.drawable.invisiicon72)
		.setConfirmText("Ok!")
		.setCancelText("Cancel")
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() 
		{
			@Override
			public void onClick(SweetAlertDialog sDialog) 
			{
				String jobNameTxt = nameText.getText().toString();		
				// An empty name reopens the dialog with a prompt instead of checking the database.
				if(jobNameTxt.length() > 0)
				{
					//check if taken
					boolean unique = myDbHelper.isTableValueUnique("JOB", "JOB_NAME", jobNameTxt);
					if(unique)
					{						
						jobName = jobNameTxt;
					}
					else
					{
						// Each retry opens a fresh dialog; the current one is dismissed below in
						// every branch.
						showAskForJobNameDialog("Job name taken.");
					}
				}
				else
					showAskForJobNameDialog("Please enter a job name.");
				sDialog.dismissWithAnimation();
			}
		}).setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog)
            {
                finish();
            }
        }).setCustomView(dialogView);
		
		// With cancel disabled, only the Ok or Cancel buttons close it, and Cancel finishes the
		// activity.
		jobNameDialog.setCancelable(false);
		jobNameDialog.show();
		// Forces the soft keyboard open so the name can be typed without tapping the field.
		InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    //------------
		// Index 0 Menu option
		//------------
	    getMenuInflater().inflate(R.menu.search_select_options_menu, menu);
	    
		//------------
		// Search option
		//------------
	    MenuItem searchOption = menu.findItem(R.id.search);
	    SearchView searchView = (SearchView)searchOption.getActionView();
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
	    {
            @Override
            public boolean onQueryTextSubmit(String query) 
            {
                // Both submitting and each keystroke rerun the adapter's filter with the current
                // text.
                adapter.getFilter().filter(query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) 
            {
                adapter.getFilter().filter(newText);
                return true;
            }
		});	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.action_check_all:
				checkAllVisible();
				return true;
			case R.id.action_uncheck_all:
				uncheckAllVisible();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void checkAllVisible()
	{
		// Loops over getCount() rather than the unfiltered count the OK handler uses.
		for(int i = 0; i < adapter.getCount(); i++)
		{
			adapter.getItem(i).checked = true;
		}
		adapter.notifyDataSetChanged();
	}
	public void uncheckAllVisible()
	{
		for(int i = 0; i < adapter.getCount(); i++)
		{
			adapter.getItem(i).checked = false;
		}
		adapter.notifyDataSetChanged();
	}
}
