/*
 * Reports submenu with two buttons. For app type 5 the dispatch button is relabelled "Job Reports"
 * and opens ActivityLocationList in job-report mode; for other types it opens the dispatch job
 * list. The fixed reports button always opens JobViewFixedJobList.
 */
package com.fenvavel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.ui.FenvavelActivity;
import com.fenvavel.util.SharedPreferencesHelper;

public class JobViewMenu extends FenvavelActivity
{

	TextView textViewDispatchReports;
	
	int appType;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_reports_menu);
		// Read once here; both the label and the click handler use this cached value, so a type
		// change is not seen until the activity is recreated.
		appType = SharedPreferencesHelper.getAppType(this);
		
		textViewDispatchReports = (TextView)findViewById(R.id.textViewDispatchReports);
		if(appType == 5)
		{
			textViewDispatchReports.setText("Job Reports");
		}
		
		
		
		LinearLayout myButton = (LinearLayout) findViewById(R.id.dispatchReportsButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
		
				if(appType == 5)
				{
					
					Intent i = new Intent(view.getContext(), ActivityLocationList.class);
					i.putExtra("MENU_TYPE", ActivityLocationList.MENU_TYPE_JOB_REPORT);
					startActivity(i);
				}
				else
				{
					Intent myIntent = new Intent(view.getContext(), JobViewDispatchJobList.class);
					startActivity(myIntent);
				}
			}
		});

		// The local variable is reused for the second button; the first button keeps the listener
		// already attached to it.
		myButton = (LinearLayout) findViewById(R.id.fixedReportsButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {

				Intent myIntent = new Intent(view.getContext(), JobViewFixedJobList.class);
				startActivity(myIntent);
			}
		});
		
	}
}
