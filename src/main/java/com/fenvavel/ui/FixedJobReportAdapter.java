/*
 * Draws a job report table. Position 0 is a header row, and each later position is one tag from
 * tagsInView with its name, RFID number, a status icon and an optional manual-scan marker. Rows
 * are recycled, so each branch sets the visibility of every toggled view itself. Without that, a
 * header or data row could keep the other kind's layout.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.dbo.IVTagInJobInstance;

import java.util.ArrayList;

public class FixedJobReportAdapter extends ArrayAdapter<IVTagInJobInstance>{

	
	private LayoutInflater mInflater;
	ArrayList<IVTagInJobInstance> tagsInView;
	private Context mContext;
	public FixedJobReportAdapter(LayoutInflater inflater,Context context,int layoutId, ArrayList<IVTagInJobInstance> mTagsInView) 
	{
		super(context,layoutId,mTagsInView);
		this.mInflater = inflater;
		tagsInView = mTagsInView;
		mContext = context;
	}
	 public View getView(final int position, View view, ViewGroup parent) {
		 
	        if (view == null) {
	            view = mInflater.inflate(R.layout.fixed_job_report_row , null);
	        }
	        // The header takes position 0, so the element at index 0 of tagsInView is never shown
	        // as a tag, while the row count still comes from the whole list.
	        if(position == 0)
	        {
				// header row
				TextView textView = (TextView) view.findViewById(R.id.name) ;
				textView.setText("Name");
				
				textView = (TextView) view.findViewById(R.id.rfid) ;
				textView.setText("RFID Number");
				textView = (TextView) view.findViewById(R.id.scanned) ;
				textView.setText("Scanned");
				textView.setVisibility(View.VISIBLE);
				ImageView iv = (ImageView) view.findViewById(R.id.imageViewScanned);
				iv.setVisibility(View.GONE);
		        textView = (TextView) view.findViewById(R.id.textViewManualScanTitle) ;
		        textView.setVisibility(View.VISIBLE);
		        iv = (ImageView) view.findViewById(R.id.imageViewManualScan);
				iv.setVisibility(View.GONE);



			}
	        else
	        {
			// set name
		    TextView textView = (TextView) view.findViewById(R.id.name) ;
			textView.setText(tagsInView.get(position).tagName);
				
			textView = (TextView) view.findViewById(R.id.rfid) ;
			textView.setText(tagsInView.get(position).tagRFID);
			textView = (TextView) view.findViewById(R.id.scanned) ;
			textView.setVisibility(View.GONE);
			ImageView iv = (ImageView) view.findViewById(R.id.imageViewScanned);
			iv.setVisibility(View.VISIBLE);
			// Icon precedence: an extra tag gets the triangle even when detected, then a detected
			// tag gets the check, and any other tag gets the cross.
			if(tagsInView.get(position).isExtraTag)
			{
				iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.triangleiconcopy));
			}
			else if(tagsInView.get(position).detected)
				iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.checkiconcopy));
			else
				iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.xicon));

	        textView = (TextView) view.findViewById(R.id.textViewManualScanTitle) ;
	        textView.setVisibility(View.GONE);
	        iv = (ImageView) view.findViewById(R.id.imageViewManualScan);
			iv.setVisibility(View.GONE);
			// Only scanType 2 makes the manual-scan image visible, tinted with an opaque
			// argb(255,255,100,100) filter. Other values leave it hidden by the reset just above.
			if(tagsInView.get(position).scanType == 2)
			{
				iv.setVisibility(View.VISIBLE);
				iv.setColorFilter(Color.argb(255, 255, 100, 100));

			}

	        }
	        return view;
	    }

}
