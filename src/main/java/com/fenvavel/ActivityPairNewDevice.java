package com.fenvavel;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvavel.ui.FenvavelListViewActivity;

import java.util.ArrayList;

/**
 * Searches for Bluetooth readers (devices whose name contains "IVT") and pairs the one tapped.
 * The result is RESULT_OK once a reader is paired.
 *
 * Suppresses the missing-permission lint because the home menu opens this screen only after the
 * Bluetooth permissions are granted.
 */
@SuppressLint("MissingPermission")
public class ActivityPairNewDevice extends FenvavelListViewActivity
{
	private BluetoothAdapter bluetoothAdapter;
	private ArrayList<BluetoothDevice> foundDevices;
	private ArrayAdapter<String> adapter;
	private TextView textViewStatus;

	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if(BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// A device may be reported more than once in one search; it is listed once.
				String name = device.getName();
				if(name != null && name.contains("IVT") && !foundDevices.contains(device))
				{
					foundDevices.add(device);
					adapter.add(name + "\n" + device.getAddress());
				}
			}
			else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				textViewStatus.setText("Found " + foundDevices.size() + " reader(s). Tap one to pair it.");
			}
			else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
			{
				if(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED)
				{
					Toast.makeText(ActivityPairNewDevice.this, "Paired: " + device.getName(), Toast.LENGTH_LONG).show();
					ActivityPairNewDevice.this.setResult(RESULT_OK);
					finish();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pair_new_device);

		textViewStatus = (TextView) findViewById(R.id.textViewStatus);

		foundDevices = new ArrayList<BluetoothDevice>();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The rows are added in the same order as foundDevices, so the position indexes it.
				BluetoothDevice device = foundDevices.get(position);
				bluetoothAdapter.cancelDiscovery();
				if(device.createBond())
				{
					textViewStatus.setText("Pairing with " + device.getName() + "...");
				}
				else
				{
					Toast.makeText(ActivityPairNewDevice.this, "Could not pair with " + device.getName(), Toast.LENGTH_LONG).show();
				}
			}
		});

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null)
		{
			textViewStatus.setText("Bluetooth is not available on this device.");
			return;
		}

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(bluetoothReceiver, filter);

		bluetoothAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The receiver is registered only when there is an adapter.
		if(bluetoothAdapter != null)
		{
			bluetoothAdapter.cancelDiscovery();
			unregisterReceiver(bluetoothReceiver);
		}
	}
}
