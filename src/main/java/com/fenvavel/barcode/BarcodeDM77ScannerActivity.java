package com.fenvavel.barcode;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.ui.FenvavelActivity;

/**
 * Scan screen for a keyboard-wedge scanner: each code arrives as typed text ended by Enter and is
 * handed to the current barcode listener. Extras: "ScanScreen" (ordinal of BarcodeScanScreenType)
 * and "StartingNumber1"/"StartingNumber2", the counters shown until the first result.
 */
public class BarcodeDM77ScannerActivity extends FenvavelActivity {

	private BarcodeScanScreenType screenType;
	private EditText editTextBarcodeInput;
	private TextView textViewScanMessage;
	private TextView textViewNumber1;
	private TextView textViewNumber2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_dm77_scanner);

		screenType = BarcodeScanScreenType.values()[getIntent().getIntExtra("ScanScreen", 0)];

		editTextBarcodeInput = (EditText) findViewById(R.id.editTextBarcodeInput);
		textViewScanMessage = (TextView) findViewById(R.id.textViewScanMessage);
		textViewNumber1 = (TextView) findViewById(R.id.textViewNumber1);
		textViewNumber2 = (TextView) findViewById(R.id.textViewNumber2);

		switch (screenType) {
		case BARCODE_SCAN_SCREEN_TYPE_DISPATCH:
			setTitle("Dispatch Barcode Scan");
			break;
		case BARCODE_SCAN_SCREEN_TYPE_ALLOCATE:
			setTitle("Allocate Barcode Scan");
			break;
		case BARCODE_SCAN_SCREEN_TYPE_LOCATION:
			setTitle("Location Barcode Scan");
			textViewNumber2.setVisibility(View.GONE);
			break;
		case BARCODE_SCAN_SCREEN_TYPE_TAG_ASSIGN:
			setTitle("Tag Barcode Scan");
			textViewNumber1.setVisibility(View.GONE);
			textViewNumber2.setVisibility(View.GONE);
			break;
		}
		showNumbers(getIntent().getIntExtra("StartingNumber1", 0), getIntent().getIntExtra("StartingNumber2", 0));

		// The scanner ends each code with Enter: a key event from the wedge, or the editor action
		// of a soft keyboard.
		editTextBarcodeInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						barcodeEntered();
					}
					return true;
				}
				return false;
			}
		});
		editTextBarcodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					barcodeEntered();
				}
				return true;
			}
		});
		editTextBarcodeInput.requestFocus();
	}

	private void barcodeEntered() {
		String barcode = editTextBarcodeInput.getText().toString().trim();
		editTextBarcodeInput.setText("");
		if (barcode.length() == 0) {
			return;
		}

		BarcodeListener listener = ((GlobalState) getApplication()).getCurrentBarcodeListener();
		if (listener == null) {
			return;
		}
		BarcodeScanResult result = listener.barcodeRead(barcode);
		if (result != null) {
			textViewScanMessage.setText(result.message);
			showNumbers(result.number1, result.number2);
		}

		// The tag form takes one barcode, so its scan returns to the form after the read.
		if (screenType == BarcodeScanScreenType.BARCODE_SCAN_SCREEN_TYPE_TAG_ASSIGN) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void showNumbers(int number1, int number2) {
		switch (screenType) {
		case BARCODE_SCAN_SCREEN_TYPE_ALLOCATE:
			textViewNumber1.setText("Allocated: " + number1);
			textViewNumber2.setText("Unallocated: " + number2);
			break;
		case BARCODE_SCAN_SCREEN_TYPE_LOCATION:
			textViewNumber1.setText("Scanned: " + number1);
			break;
		default:
			textViewNumber1.setText("Scanned: " + number1);
			textViewNumber2.setText("Total: " + number2);
			break;
		}
	}
}
