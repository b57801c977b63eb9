package com.fenvavel;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvavel.bt.IVTRFIDActivity;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.ui.NameDescriptionRowAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Scan screen for assigning tags. A read tag that is already stored is listed with its name; an
 * unknown tag opens ActivityTagEditInfo with its RFID, and the new tag is listed when that screen
 * returns resultAddedTag.
 */
public class TagAssign extends IVTRFIDActivity
{
	// Result code ActivityTagEditInfo returns after inserting a new tag (30 means an edited tag)
	public static final int resultAddedTag = RESULT_FIRST_USER;

	private static final int REQUEST_ADD_TAG = 1;

	private NameDescriptionRowAdapter adapter;
	private ArrayList<IVTag> tagsInView;
	private TextView textViewScanNumber;
	private ListView listView;

	// RFIDs already handled on this screen, kept in upper case so one tag opens the info screen
	// only once however often the reader reports it
	private HashSet<String> handledRFIDs;

	// RFID sent to the info screen; unknown tags read meanwhile wait their turn in waitingRFIDs
	private String pendingRFID = null;
	private final ArrayDeque<String> waitingRFIDs = new ArrayDeque<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);

		gs = (GlobalState)getApplication();
		myDbHelper = gs.getDbHelper();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_tag_assign);

		setupReadRangeBar();

		tagsInView = new ArrayList<IVTag>();
		handledRFIDs = new HashSet<String>();
		adapter = new NameDescriptionRowAdapter(getLayoutInflater(), this, R.id.desView, tagsInView, readerType);

		listView = (ListView)findViewById(R.id.listViewTagAssign);
		listView.setAdapter(adapter);

		textViewScanNumber = (TextView)findViewById(R.id.textViewScanNumber);
		setScannedText();
	}

	@Override
	public void handleRFIDMessage(String tag, int RSSIStrength)
	{
		if (!handledRFIDs.add(tag.toUpperCase()))
			return;

		IVTag knownTag = myDbHelper.tagsd.queryForTagByRFID(tag);
		if (knownTag != null)
		{
			addTagToView(knownTag);
		}
		else if (pendingRFID != null)
		{
			waitingRFIDs.add(tag);
		}
		else
		{
			openTagInfo(tag);
		}
	}

	private void openTagInfo(String tag)
	{
		pendingRFID = tag;
		Intent intent = new Intent(TagAssign.this, ActivityTagEditInfo.class);
		intent.putExtra("rfidNum", tag);
		startActivityForResult(intent, REQUEST_ADD_TAG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_ADD_TAG)
		{
			// A cancelled tag stays handled, so it is not offered again while the reader keeps
			// reporting it
			if (resultCode == resultAddedTag && pendingRFID != null)
			{
				IVTag newTag = myDbHelper.tagsd.queryForTagByRFID(pendingRFID);
				if (newTag != null)
				{
					addTagToView(newTag);
					Toast.makeText(this, "Tag added: " + newTag.name, Toast.LENGTH_SHORT).show();
				}
			}
			pendingRFID = null;
			if (!waitingRFIDs.isEmpty())
				openTagInfo(waitingRFIDs.poll());
		}
	}

	private void addTagToView(IVTag tag)
	{
		tagsInView.add(tag);
		adapter.notifyDataSetChanged();
		setScannedText();
	}

	private void setScannedText()
	{
		textViewScanNumber.setText("Scanned: " + tagsInView.size());
	}

	@Override
	public void deviceConnected()
	{
		showConnectionSuccessfullDialog();
	}
}
