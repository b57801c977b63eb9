package com.fenvavel.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenvavel.R;

import java.util.ArrayList;

/**
 * Spinner of Bluetooth readers. While barcode is enabled, an entry after the readers picks the
 * barcode scanner. When Bluetooth is enabled, one extra entry at the end offers to pair a new
 * reader.
 */
public class ReaderSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private final ArrayList<BluetoothDevice> itemList;
	private final Context context;
	private final boolean bluetoothEnabled;
	private final boolean barcodeEnabled;
	private final LayoutInflater inflater;
	private Drawable wifiReaderImage;
	private Drawable bluetoothReaderImage;
	
	public ReaderSpinnerAdapter(Context context, ArrayList<BluetoothDevice> itemList, boolean bluetoothEnabled, boolean barcodeEnabled, LayoutInflater inflater) {
		this.context = context;
		this.itemList = itemList;
		this.inflater = inflater;
		this.bluetoothEnabled = bluetoothEnabled;
		this.barcodeEnabled = barcodeEnabled;
		this.wifiReaderImage = context.getResources().getDrawable(R.drawable.reader_wifi);
		this.bluetoothReaderImage = context.getResources().getDrawable(R.drawable.handheld_with_phone);
	}
	
	@Override
	public int getCount() {
		int size = itemList.size() + (barcodeEnabled ? 1 : 0);
		// For example, two devices with Bluetooth enabled give a count of 3, and position 2 is the
		// pairing entry; with barcode enabled too, position 2 is the barcode entry and 3 pairing.
		return  bluetoothEnabled ? (size+1) : size;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and convertView is not reused.
		View spinnerDropDownView = inflater.inflate(R.layout.reader_spinner_item, parent, false);
		ImageView desView = (ImageView) spinnerDropDownView.findViewById(R.id.desImageView);
		TextView titleView = (TextView) spinnerDropDownView.findViewById(R.id.titleView);
		TextView infoView = (TextView) spinnerDropDownView.findViewById(R.id.infoView);
		// Positions below the list size are devices. The next is the barcode entry while barcode
		// is enabled, and the last the pairing entry.
		if (position < itemList.size()) {
			BluetoothDevice device = itemList.get(position);
			desView.setImageDrawable(bluetoothReaderImage);
			titleView.setText("Bluetooth Reader");
			infoView.setText("Name: "+device.getName());
		}
		else if (isBarcodeEntry(position)){
			titleView.setText("Barcode Scanner");
			infoView.setText("Scan barcodes in the scan screens.");
		}
		else if (bluetoothEnabled){
			desView.setImageDrawable(bluetoothReaderImage);
			titleView.setText("Pair New Bluetooth Reader");
			infoView.setText("Tap to pair a new reader.");
		}
			
		return spinnerDropDownView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View spinnerView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		TextView spinnerTextView = (TextView) spinnerView.findViewById(android.R.id.text1);
		if (position < itemList.size()) {
			BluetoothDevice device = itemList.get(position);
			spinnerTextView.setText("Reader: "+device.getName());
		}
		else if (isBarcodeEntry(position)){
			spinnerTextView.setText("Reader: Barcode");
		}
		else if (bluetoothEnabled){
			spinnerTextView.setText("New Reader");
		}
		return spinnerView;
	}

	private boolean isBarcodeEntry(int position) {
		return barcodeEnabled && position == itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed, so the position alone identifies a device or the pairing
		// entry.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

}
