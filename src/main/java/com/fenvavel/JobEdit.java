package com.fenvavel;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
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

/**
 * Lists open or fixed jobs. Tapping one opens a dialog to rename it, or to switch the list to the
 * tags that can be added to it or removed from it; OK applies the checked tags and the list goes
 * back to the jobs.
 */
public class JobEdit extends ListActivity {

	private static final int MODE_JOBS = 0;
	private static final int MODE_ADD_TAGS = 1;
	private static final int MODE_REMOVE_TAGS = 2;

	private GlobalState gs;
	private DataBaseHelper myDbHelper;
	ArrayList<IVJob> allJobs;
	ArrayAdapter<IVJob> jobAdapter;
	IVJob selectedJob;

	protected SetupListAdapter tagAdapter;
	protected ArrayList<CheckedListItem> tagsList;
	protected ArrayList<IVTag> tags;

	private View buttonBar;
	private int mode = MODE_JOBS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_edit);
		gs = (GlobalState)getApplication();
		myDbHelper = gs.getDbHelper();

		buttonBar = findViewById(R.id.linearLayoutJobEditButtons);

		ListView list = getListView();
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mode == MODE_JOBS) {
					// When clicked, show a editing dialog for selected item
					selectedJob = jobAdapter.getItem(position);
					showJobEditDialog("");
				} else {
					tagAdapter.getItem(position).checked = !tagAdapter.getItem(position).checked;
					tagAdapter.notifyDataSetChanged();
				}
			}
		});

		Button okButton = (Button)findViewById(R.id.button_box_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applyCheckedTags();
			}
		});

		Button cancelButton = (Button)findViewById(R.id.button_box_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showJobs();
			}
		});

		showJobs();
	}

	private void showJobs() {
		mode = MODE_JOBS;
		setTitle("Job Edit");
		allJobs = myDbHelper.jobsd.queryForAllOpenOrFixedJobs();
		jobAdapter = new ArrayAdapter<IVJob>(this, android.R.layout.simple_list_item_1, android.R.id.text1, allJobs);
		setListAdapter(jobAdapter);
		buttonBar.setVisibility(View.GONE);
		invalidateOptionsMenu();
	}

	/**
	 * selectedJob must be set. Adding lists the tags not in the job, removing the tags still in it.
	 */
	private void showTags(int tagMode) {
		mode = tagMode;
		tags = new ArrayList<IVTag>();
		if (mode == MODE_ADD_TAGS) {
			setTitle("Add Tags: " + selectedJob.jobName);
			tags = myDbHelper.tagsd.queryForTagsNotInJob(selectedJob);
		} else {
			setTitle("Remove Tags: " + selectedJob.jobName);
			Cursor cursor = myDbHelper.tagsd.queryForTagsInJobNotRemoved(selectedJob);
			myDbHelper.tagsd.parseTagsFromCursor(cursor, tags, cursor.getCount());
			cursor.close();
		}
		tagsList = new ArrayList<CheckedListItem>();
		// The last argument keeps each item's index in tags, so a checked item still maps to the
		// right tag after the adapter filters the list.
		for (int i = 0; i < tags.size(); i++) {
			tagsList.add(new CheckedListItem(tags.get(i).name, tags.get(i).rfidNumber, false, i));
		}
		tagAdapter = new SetupListAdapter(this, tagsList);
		setListAdapter(tagAdapter);
		buttonBar.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
	}

	private void applyCheckedTags() {
		int count = 0;
		long now = System.currentTimeMillis();
		// Walks the unfiltered items, so checked tags hidden by the current search count too.
		for (int i = 0; i < tagAdapter.getUnfilteredCount(); i++) {
			if (!tagAdapter.getUnfilteredItem(i).checked)
				continue;
			IVTag tag = tags.get(tagAdapter.getUnfilteredItem(i).originalArrayPos);
			IVTagInJob tij = myDbHelper.tijsd.queryForTagInJobByForeignUUIDs(tag.cloudUUID, selectedJob.cloudUUID);
			if (mode == MODE_ADD_TAGS) {
				if (tij == null) {
					tij = new IVTagInJob(ToolBox.generateUUID(), now, tag.rowId, selectedJob.rowId, 0L, 0L, tag.cloudUUID, selectedJob.cloudUUID);
					myDbHelper.tijsd.insertTagInJob(tij);
				} else {
					// A link that was ended earlier is reopened instead of adding a second one
					tij.endDate = 0;
					tij.syncTimestamp = now;
					tij.isClean = false;
					myDbHelper.tijsd.updateTagInJob(tij);
				}
			} else {
				// An end date after the start marks the tag as removed, and the removal syncs
				tij.endDate = now;
				tij.syncTimestamp = now;
				tij.isClean = false;
				myDbHelper.tijsd.updateTagInJob(tij);
			}
			count++;
		}
		if (count > 0) {
			String message = mode == MODE_ADD_TAGS
					? count + " tag(s) added into job: " + selectedJob.jobName
					: count + " tag(s) removed from job: " + selectedJob.jobName;
			showTagsChangedDialog(message);
		}
	}

	private void showTagsChangedDialog(String message) {
		new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setCustomImage(R.drawable.invisiicon72)
				.setTitleText("Job Edit")
				.setContentText(message)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						showJobs();
						sDialog.dismissWithAnimation();
					}
				})
				.show();
	}

	/**
	 * selectedJob must be set before this is called, because the hint and both tag lists read it.
	 */
	private void showJobEditDialog(String msg) {
		final View dialogTextEntryView = getLayoutInflater().inflate(R.layout.dialog_text_entry, null);
		final EditText newJobName = (EditText)dialogTextEntryView.findViewById(R.id.name);
		TextView message = (TextView)dialogTextEntryView.findViewById(R.id.message);
		message.setText(msg);
		newJobName.setText("");
		newJobName.setHint("Update Name: " + selectedJob.jobName);

		new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				.setTitleText("Edit Job")
				.setCustomImage(R.drawable.invisiicon72)
				.setConfirmText("Ok!")
				.setCancelText("Remove Tags")
				.setNeutralText("Add Tags")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						String newName = newJobName.getText().toString();
						// An empty name leaves the job unchanged and just closes the dialog. A
						// taken name reopens this dialog with a message.
						if (newName.length() > 0) {
							boolean uniqueName = myDbHelper.isTableValueUnique("JOB", "JOB_NAME", newName);
							if (uniqueName) {
								selectedJob.jobName = newName;
								selectedJob.syncTimestamp = System.currentTimeMillis();
								selectedJob.isClean = false;
								myDbHelper.jobsd.updateJob(selectedJob);
								jobAdapter.notifyDataSetChanged();
							} else {
								showJobEditDialog("Job name taken. Please choose another job name.");
							}
						}
						sDialog.dismissWithAnimation();
					}
				})
				.setCancelButton("Remove Tags", new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						showTags(MODE_REMOVE_TAGS);
						sDialog.dismissWithAnimation();
					}
				})
				.setNeutralClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						showTags(MODE_ADD_TAGS);
						sDialog.dismissWithAnimation();
					}
				})
				.setCustomView(dialogTextEntryView)
				.show();
	}

	@Override
	public void onBackPressed() {
		// Back from a tag list returns to the jobs
		if (mode != MODE_JOBS) {
			showJobs();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Search and check all only apply to the tag lists
		if (mode == MODE_JOBS) {
			return true;
		}
		getMenuInflater().inflate(R.menu.search_select_options_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				tagAdapter.getFilter().filter(query);
				return true;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				tagAdapter.getFilter().filter(newText);
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_check_all:
				setAllVisibleChecked(true);
				return true;
			case R.id.action_uncheck_all:
				setAllVisibleChecked(false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only items passing the current filter are changed. Hidden items keep their checked state.
	 */
	private void setAllVisibleChecked(boolean checked) {
		for (int i = 0; i < tagAdapter.getCount(); i++) {
			tagAdapter.getItem(i).checked = checked;
		}
		tagAdapter.notifyDataSetChanged();
	}
}
