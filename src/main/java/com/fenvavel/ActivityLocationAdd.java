/*
 * A form for creating a location with a name, notes and one of three fixed types. Choosing the
 * action-bar add item runs addLocation, which inserts a new IVTLocation with a fresh UUID and
 * timestamps, returns its name and row id to the caller with the result code resultLocationAdded,
 * and closes. An empty name shows an error dialog instead and leaves the form open. An "_id" extra
 * that matches a stored row only preselects that location's type in the spinner.
 */
package com.fenvavel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.util.ToolBox;

import java.util.ArrayList;

public class ActivityLocationAdd extends Activity 
{
	DataBaseHelper myDbHelper;
	GlobalState gs;
	
	IVTLocation locationToEdit;
	
	EditText editTextLocationName;
	EditText editTextLocationNotes;
	Spinner spinnerTypeSelect;
	
	//ArrayList of location types to be used by spinner
	private ArrayList<String> locationTypes;

	//adapter supplying the location types to the spinner
	ArrayAdapter<String> spinnerAdapter;
	
	/**
	 * The result code passed to setResult when a location is saved; callers compare the returned
	 * code against it.
	 */
	public static int resultLocationAdded = 85;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_add);
		
		gs = (GlobalState)getApplication();
		myDbHelper = gs.getDbHelper();
		
		//----------
		// Assign locationTypes 
		//----------
		locationTypes = new ArrayList<String>();
		// Order matters: the spinner position is stored as locationType, so 0 is Warehouse, 1
		// Truck and 2 Job.
		locationTypes.add("Warehouse");
		locationTypes.add("Truck");
		locationTypes.add("Job");
		
		
		editTextLocationName = (EditText)findViewById(R.id.editTextLocationName);
		editTextLocationNotes = (EditText)findViewById(R.id.editTextLocationNotes);
		spinnerTypeSelect = (Spinner)findViewById(R.id.spinnerTypeSelect);
		// Without the extra the id is -1, and a null query result skips the preselection below.
		long rowId = getIntent().getLongExtra("_id", -1);
		locationToEdit = myDbHelper.dataSourceLocation.queryById(rowId);
		
		// Adapter listing the location types
		spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, locationTypes);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTypeSelect.setAdapter(spinnerAdapter);
		if(locationToEdit != null)
			spinnerTypeSelect.setSelection(locationToEdit.locationType);
	}
	
	
	public void addLocation() 
	{
		String newName = editTextLocationName.getText().toString();
		String newNotes = editTextLocationNotes.getText().toString();
		// The selected position, not the label, becomes the saved type.
		int newType = spinnerTypeSelect.getSelectedItemPosition();
		
		if(newName.length() > 0)
		{
			IVTLocation addLoc = new IVTLocation();
			addLoc.cloudUUID = ToolBox.generateUUID();
			addLoc.employeeCloseUUID = "";
			addLoc.employeeOpenUUID = "";
			addLoc.endTimestamp = 0L;	
			addLoc.locationName = newName;
			addLoc.locationType = newType;
			addLoc.startTimestamp = System.currentTimeMillis();
			addLoc.syncTimestamp = System.currentTimeMillis();
			addLoc.notes = newNotes;
			// The row id returned by the insert is what the caller receives as newLocationId.
			addLoc.rowID = myDbHelper.dataSourceLocation.insert(addLoc);			
			Toast.makeText(this, "Location Added: " + addLoc.locationName, Toast.LENGTH_LONG).show();
			Intent newLocation = new Intent();
			newLocation.putExtra("newLocation", addLoc.locationName);
			newLocation.putExtra("newLocationId", addLoc.rowID);
			// The caller reads the extras "newLocation" and "newLocationId" from this intent.
			setResult(resultLocationAdded, newLocation);
			finish();	
		}
		else
		{
			showLocationNameNotEnteredDialog();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_location_add, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.buttonAdd:
					addLocation();
					return true;
			default:
					return super.onOptionsItemSelected(item);
		}
	}
	
	private void showLocationNameNotEnteredDialog()
	{
		SweetAlertDialog mDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
        .setTitleText("Location Name Not Entered")
		.setContentText("The location must have a name.")
		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() 
		{
			@Override
			public void onClick(SweetAlertDialog sDialog) 
			{
				sDialog.dismissWithAnimation();
			}
		});
		// Not cancelable, so the user must press confirm to dismiss it and return to the form.
		mDialog.setCancelable(false);
		mDialog.show();
	}
}
