/*
 * Guides the user to one chosen tag by showing reader signal strength as a fill level in a custom
 * view. Stored tags fill a spinner, and typing in the search box filters it and selects the first
 * match. handleRFIDMessage turns the RSSI of reads matching the selected tag into a 0 to 1
 * percentage and stamps the time; a background thread checks once a second and zeroes the
 * indicator once more than two seconds pass without a match. The thread loops until onDestroy
 * clears its flag.
 */
package com.fenvavel;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;

import com.fenvavel.bt.IVTRFIDActivity;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.ui.LocateItemView;
import com.fenvavel.ui.TagSpinnerAdapter;

import java.util.ArrayList;

public class ActivityLocateItem extends IVTRFIDActivity 
{
	private LocateItemView locateItemView;
	private EditText editTextSearchTag;
	private Spinner spinnerTag;
	private TagSpinnerAdapter adapter;
	
	private IVTag selectedTag;
	private ArrayList<IVTag> tagsToFind;

	private Thread clearThread;
	/**
	 * Volatile because onDestroy sets it on the UI thread while the clear thread reads it.
	 */
	private volatile boolean clearThreadRunning;
	/**
	 * Written when a matching read arrives and read by the clear thread, so each side sees the
	 * other's latest value.
	 */
	private volatile long lastScanTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before setContentView, hence this comes first.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_locate_item);
		
		gs = (GlobalState)getApplication();
		myDbHelper = gs.getDbHelper();
		tagsToFind = myDbHelper.tagsd.queryForAllTags();
		
		selectedTag = null;
		
		if(tagsToFind.size() > 0)
			selectedTag = tagsToFind.get(0);
		
		multiTagScanMode = true;
				
		locateItemView = (LocateItemView)findViewById(R.id.imageViewLocateItem);
		editTextSearchTag = (EditText)findViewById(R.id.editTextSearchNameRFID);
		spinnerTag = (Spinner)findViewById(R.id.spinnerTagSelect);
		
		adapter = new TagSpinnerAdapter(this, getLayoutInflater(), tagsToFind);
		//custom spinner adapter
		spinnerTag.setAdapter(adapter);
		// spinner on item selected listener
		spinnerTag.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id)
			{
				selectedTag = adapter.getItem(position);
				// A new choice also zeroes the indicator so the previous tag's strength is not
				// shown for it.
				setSelectedTag(selectedTag);
				locateItemView.setImagePercentage(0.0f);
				locateItemView.invalidate();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{}
		});
		editTextSearchTag.addTextChangedListener(filterTextWatcher);	
		super.onCreate(savedInstanceState);	
        setupReadRangeBar();
		clearThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				clearThreadRunning = true;
				while(clearThreadRunning == true)
				{
					try 
					{
						Thread.sleep(1000);
						// reset the indicator when the tag has not been seen for a while
						if(System.currentTimeMillis() - lastScanTime > 2000)
						{		
							if(locateItemView.getImagePercentage() != 0.0f)
							{
								locateItemView.setImagePercentage(0.0f);
								// this thread may not touch the view; the redraw is posted to the UI thread
								locateItemView.postInvalidate();
							}
						}
					} 
					catch (InterruptedException e) 
					{ e.printStackTrace(); }
				}
			}
		});
		clearThread.start();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// The thread is not interrupted, so it may finish its current one second sleep before it
		// sees the flag.
		clearThreadRunning = false;
	}

	private final TextWatcher filterTextWatcher = new TextWatcher() 
	{
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {
        	// Filtering ends later; the first match is chosen, and shown, once the list is narrowed.
        	adapter.getFilter().filter(s, new Filter.FilterListener()
        	{
        		public void onFilterComplete(int filteredCount)
        		{
    				if(filteredCount > 0)
    				{
    					selectedTag = adapter.getItem(0);
    					setSelectedTag(selectedTag);
    					spinnerTag.setSelection(0);
    				}
        		}
        	});
        }
	};
	
	@Override
	public void handleRFIDMessage(String rfidMsg, int rssiVal) 
	{
		// Reads reporting an RSSI of 0 are ignored.
		if(rssiVal == 0)
			return;
		// Tag ids are compared case-insensitively; nothing happens until a tag is selected.
		if(selectedTag != null && rfidMsg.equalsIgnoreCase(selectedTag.rfidNumber))
		{
			// Maps -100 to 0 and -30 to 1; for example -65 gives 35 / 70 = 0.5, and values above
			// -30 are capped at 1.
			float percentage = Math.min(1.0f, (rssiVal + 100.0f) / 70.0f);
			// Readings below -100 would give a negative value, so they are raised to 0.
			percentage = Math.max(percentage, 0.0f);
			locateItemView.setImagePercentage(percentage);
			locateItemView.invalidate();
			lastScanTime = System.currentTimeMillis();
			// Every matching read plays the default notification sound.
			playNotificationSound(rssiVal);
		}
	}
	
	@Override
	public void deviceConnected() 
	{
		showConnectionSuccessfullDialog();
	}
	
	private void playNotificationSound(int rssi)
	{
        try 
        {
            // Any exception from looking up or playing the sound is printed, so scanning carries
            // on.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            RingtoneManager.getRingtone(getApplicationContext(), soundUri).play();
        }
        catch (Exception e) 
        { e.printStackTrace(); }
	}
}
