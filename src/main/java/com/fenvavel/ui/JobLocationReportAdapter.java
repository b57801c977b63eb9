/*
 * Builds a report table of location-history entries: a fixed header row, then one row per entry
 * with the tag's name, start time, end time and billed hours. The caller supplies two lookups
 * built beforehand. tagLookup maps a tag UUID to its tag. nextEntryLookup maps an entry's cloud
 * UUID to another entry whose transfer time serves as the end of the current one.
 */
package com.fenvavel.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTLocationHistory;
import com.fenvavel.dbo.IVTag;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class JobLocationReportAdapter extends BaseAdapter {

	ArrayList<IVTLocationHistory> entriesInView;
	DataBaseHelper myDbHelper;
	HashMap<String, IVTLocationHistory> nextEntryLookup;
	HashMap<String, IVTag> tagLookup;
	private LayoutInflater mInflater;

	public JobLocationReportAdapter(ArrayList<IVTLocationHistory> tagsInView,
			LayoutInflater inflater, DataBaseHelper _myDbHelper, HashMap<String, IVTLocationHistory> nextEntryMap, HashMap<String, IVTag> tagLookup) {
		super();
		this.entriesInView = tagsInView;
		mInflater = inflater;
		myDbHelper = _myDbHelper;
		this.nextEntryLookup = nextEntryMap;
		this.tagLookup = tagLookup;

	}

	@Override
	public int getCount() {
		// One extra row for the header, so three entries give a count of four and positions 1 to 3
		// map to entries 0 to 2.
		return entriesInView.size()+1;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			row = mInflater.inflate(R.layout.job_report_row, null);
		}

		// Position 0 always gets the column titles, whatever a recycled row held before.
		if (position == 0) {
			TextView name = (TextView) row.findViewById(R.id.des);
			name.setText("Tag Name");


			TextView start = (TextView) row.findViewById(R.id.start_date);
			start.setText("Start Date");

			TextView end = (TextView) row.findViewById(R.id.end_date);
			end.setText("End Time");

			TextView bill_time = (TextView) row.findViewById(R.id.bill_time);
			bill_time.setText("Bill Hours");
		} else {
			// Shifted by one because position 0 is the header.
			IVTLocationHistory currTag = entriesInView.get(position-1);

			IVTag currObject = tagLookup.get(currTag.tagUUID);

			IVTLocationHistory nextEntry = nextEntryLookup.get(currTag.cloudUUID);

			TextView title = (TextView) row.findViewById(R.id.des);
			if(currObject != null) {
				title.setText(currObject.name);
			}
			SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd-yyyy HH:mm");
			String start = sdf2.format(new Date(currTag.transferTime));
			// Milliseconds per hour
			double bill_time = 3.6 * 1000000;
			// Without a next entry the time runs up to now; otherwise it is the gap between the
			// two transfer times, so 5,400,000 ms apart gives 1.5 hours.
			if (nextEntry == null) {
				bill_time = ((System.currentTimeMillis() - currTag.transferTime) / bill_time);
			} else {
				bill_time = ((nextEntry.transferTime-currTag.transferTime) / bill_time);
			}
			// The end column reads "In Progress" under the same condition that made the hours run
			// to the current time.
			String end = "In Progress";
			if(nextEntry != null) {
				end = sdf2.format(new Date(nextEntry.transferTime));
			}
			TextView start_tv = (TextView) row.findViewById(R.id.start_date);
			start_tv.setText(start);

			TextView end_tv = (TextView) row.findViewById(R.id.end_date);
			end_tv.setText(end);

			TextView bill_time_tv = (TextView) row.findViewById(R.id.bill_time);

			DecimalFormat df = new DecimalFormat("#.##"); 
			// The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 1.5 shows
			// as 1.5 and 2.0 as 2.
			bill_time_tv.setText(df.format(bill_time));
		}


		return row;
	}
}
