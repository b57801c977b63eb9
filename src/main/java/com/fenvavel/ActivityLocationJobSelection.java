/*
 * Wires the three buttons of the location jobs menu. Inventory and transfer both open
 * ActivityLocationList and differ only in the MENU_TYPE extra they pass, while locate item opens
 * ActivityLocateItem with no extras.
 */
package com.fenvavel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvavel.menu.ActivityLocationList;
import com.fenvavel.ui.FenvavelActivity;

/**
 * Jobs menu for the location app type: an inventory or a transfer at a location chosen from the
 * location list, or locating one item.
 */
public class ActivityLocationJobSelection extends FenvavelActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_job_selection);

		// The layout must be set first, because findViewById searches it. An id missing from the
		// layout returns null, and the listener call would then throw.
		LinearLayout myButton = (LinearLayout) findViewById(R.id.inventoryButton);
		myButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent i = new Intent(view.getContext(), ActivityLocationList.class);
				i.putExtra("MENU_TYPE", ActivityLocationList.MENU_TYPE_INVENTORY);
				startActivity(i);
			}
		});

		myButton = (LinearLayout) findViewById(R.id.transferButton);
		myButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent i = new Intent(view.getContext(), ActivityLocationList.class);
				// This opens the same screen as the inventory button, and only this MENU_TYPE
				// value differs.
				i.putExtra("MENU_TYPE", ActivityLocationList.MENU_TYPE_TRANSFER);
				startActivity(i);
			}
		});

		myButton = (LinearLayout) findViewById(R.id.locateItemButton);
		myButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent i = new Intent(view.getContext(), ActivityLocateItem.class);
				startActivity(i);
			}
		});
	}
}
