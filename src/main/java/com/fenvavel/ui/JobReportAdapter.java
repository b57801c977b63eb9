/*
 * Shows a job's tags as report rows: a header at position 0, then each tag's name, start and end
 * time and billed hours. Row data comes from the IVTagInJob list given to the ArrayAdapter
 * superclass. The tag's name is fetched through getTagObject with the database helper.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class JobReportAdapter extends ArrayAdapter<IVTagInJob> {

	ArrayList<IVTagInJob> tagsInView;
	DataBaseHelper myDbHelper;
	private LayoutInflater mInflater;

	public JobReportAdapter(
			LayoutInflater inflater,
			Context context, 
			int textViewResourceId, 
			ArrayList<IVTagInJob> tagsInView,
			DataBaseHelper _myDbHelper) {

		super(context, textViewResourceId, tagsInView);
		mInflater = inflater;
		this.tagsInView = tagsInView;
		myDbHelper = _myDbHelper;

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
			// Rows read tagsInView at the same position the list passes in, with no offset for the
			// header.
			IVTagInJob currTag = tagsInView.get(position);

			IVTag currObject = currTag.getTagObject(myDbHelper);

			TextView title = (TextView) row.findViewById(R.id.des);
			title.setText(currObject.name);

			SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd-yyyy HH:mm");
			String start = sdf2.format(new Date(tagsInView.get(position).startDate));
			String end = sdf2.format(new Date(tagsInView.get(position).endDate));

			// An endDate of 0 marks a tag still in the job, so its hours run to now; an end at or
			// before the start keeps 0 hours. Example: start 10:00, end 12:15 gives 8,100,000 ms,
			// or 2.25 hours.
			double bill_time = 0;
			if(currTag.endDate == 0) {
				bill_time = (System.currentTimeMillis() - currTag.startDate) / (3.6 * 1000000);
			}else if(currTag.endDate > currTag.startDate) {
				bill_time = (currTag.endDate - currTag.startDate) / (3.6 * 1000000);
			}


			TextView start_tv = (TextView) row.findViewById(R.id.start_date);
			start_tv.setText(start);
			// Same zero test as the hours: with no end date the column shows "In Progress" instead
			// of the formatted end.
			if(tagsInView.get(position).endDate != 0) {
				TextView end_tv = (TextView) row.findViewById(R.id.end_date);
				end_tv.setText(end);
			}else {
				TextView end_tv = (TextView) row.findViewById(R.id.end_date);
				end_tv.setText("In Progress");
			}

			TextView bill_time_tv = (TextView) row.findViewById(R.id.bill_time);
			
			DecimalFormat df = new DecimalFormat("#.##"); 
			bill_time_tv.setText(df.format(bill_time));
		}


		return row;
	}
}
