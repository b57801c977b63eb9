/*
 * Shows tags as two-line rows: the tag's name, then either its barcode or its RFID number. The
 * reader type fixed at construction picks which second line every row shows.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvavel.R;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.util.ReaderType;

import java.util.ArrayList;

public class NameDescriptionRowAdapter extends ArrayAdapter<IVTag> {

	ArrayList<IVTag> tagsInView;
	private ReaderType readerType;
	private LayoutInflater mInflater;

	public NameDescriptionRowAdapter(
			LayoutInflater inflater,
			Context context, 
			int textViewResourceId, 
			ArrayList<IVTag> tagsInView,
			ReaderType _readerType) {

		super(context, textViewResourceId, tagsInView);
		mInflater = inflater;
		this.tagsInView = tagsInView;
		readerType = _readerType;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			row = mInflater.inflate(R.layout.tag_name_des_row, null);
		}

		TextView title = (TextView) row.findViewById(R.id.desView);
		title.setText(tagsInView.get(position).name);

		TextView subTitle = (TextView) row.findViewById(R.id.rfidView);
		
		// Barcode readers get a labelled barcode; every other reader type shows the bare RFID
		// number with no label.
		if (readerType == ReaderType.BARCODE) {
			subTitle.setText("Barcode: " + tagsInView.get(position).barcode);
		} else {
			subTitle.setText(tagsInView.get(position).rfidNumber);
		}

		return row;
	}
}
