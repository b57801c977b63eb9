/*
 * Shows a form for creating or editing one tag record, chosen by the tag id in the launching
 * intent; a missing or unknown id means a new tag for the RFID number passed as the rfidNum extra.
 * onCreate fills the fields, the equipment-type spinner and its search box, and registers the
 * activity as the app-wide barcode listener so that scans land in the barcode field. The menu's
 * update item calls updateTagInfo, which inserts or updates the tag, returns the tag name to the
 * caller and finishes.
 */
package com.fenvavel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.barcode.BarcodeDM77ScannerActivity;
import com.fenvavel.barcode.BarcodeFunctionHelper;
import com.fenvavel.barcode.BarcodeListener;
import com.fenvavel.barcode.BarcodeScanResult;
import com.fenvavel.barcode.BarcodeScanScreenType;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.util.SharedPreferencesHelper;
import com.fenvavel.util.ToolBox;

import java.util.ArrayList;

public class ActivityTagEditInfo extends Activity implements BarcodeListener {

	// used to identify if a tag to edit was passed in (-1 if no tag was passed in)
	public final static String TAGID = "tagId";

	private static final String TAG = "BarcodeMain";

    /**
     * Request code passed to startActivityForResult when the scanner screen is opened.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;

	EditText editTextTagName;
	EditText editTextRFID;
	EditText editTextBarcode;
	EditText editTextTypeSearch;
	EditText editTextTagNotes;
	Button buttonAutoFill;
	LinearLayout linearLayoutQuickFill;
	Spinner spinnerTypeSelect;

	Button buttonScan;

	DataBaseHelper myDbHelper;
	GlobalState gs;

	// tag that is being edited
	IVTag tagToEdit;

	// rfidNum that is passed in when adding a new tag
	private String rfidNum;

	/**
	 * Built only when the quick fill section is shown; the search watcher, spinner listener and
	 * auto-fill button all read it, and none of them is wired when the section is hidden.
	 */
	ArrayAdapter<String> spinnerAdapter;

	private ArrayList<String> equipmentTypes;
	/**
	 * Type saved with the tag. It starts as the edited tag's type or, for a new tag, the last type
	 * picked, and it is replaced whenever the spinner reports a selection.
	 */
	private String selectedEquipmentType = null;

	// the account's type group decides whether the quick fill section is shown
	private String typesGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_edit_info);

		gs = (GlobalState)getApplication();
		myDbHelper = gs.getDbHelper();

		editTextTagName = (EditText)findViewById(R.id.editTextTagName);
		editTextRFID = (EditText)findViewById(R.id.editTextTagRfid);
		editTextBarcode = (EditText)findViewById(R.id.editTextBarcode);
		editTextTypeSearch = (EditText)findViewById(R.id.editTextTypeSearch);
		buttonAutoFill = (Button)findViewById(R.id.buttonAutoFill);
		spinnerTypeSelect = (Spinner)findViewById(R.id.spinnerTypeSelect);
		linearLayoutQuickFill = (LinearLayout)findViewById(R.id.linearLayoutQuickFill);
		editTextTagNotes = (EditText)findViewById(R.id.editTextTagNotes);

		// Defaults to -1 when no id is passed. A null query result is treated below as adding a
		// new tag.
		long tagId = getIntent().getLongExtra(TAGID, -1);
		tagToEdit = myDbHelper.tagsd.queryForTag(tagId);

		if (tagToEdit != null) {
			selectedEquipmentType = tagToEdit.equipmentType;
		} else {
			selectedEquipmentType = SharedPreferencesHelper.getLastTypeSelected(this);
		}

		// The RFID field is shown but locked in both cases: a new tag keeps the number it was
		// opened for, and an edited tag keeps its stored number. rfidNum is set either way for the
		// auto-fill name.
		if (tagToEdit == null) {
			rfidNum = getIntent().getStringExtra("rfidNum");
			editTextRFID.setText(rfidNum);
			editTextRFID.setEnabled(false);
		} else {
			editTextTagName.setText(tagToEdit.name);
			editTextRFID.setText(tagToEdit.rfidNumber);
			rfidNum = tagToEdit.rfidNumber;
			editTextRFID.setEnabled(false);
			editTextBarcode.setText(tagToEdit.barcode);
			editTextTagNotes.setText(tagToEdit.equipmentNotes);
		}

		typesGroup = SharedPreferencesHelper.getAccountTypeGroup(this);

		equipmentTypes = myDbHelper.dataSourceTagType.queryForAllTagTypes();

		// Without an account type group, or with no stored types, the quick fill section is hidden
		// and the spinner, search box and auto-fill button stay unwired; the saved type then stays
		// as loaded above.
		if (typesGroup == null || equipmentTypes.size() == 0) {
			linearLayoutQuickFill.setVisibility(View.GONE);
		} else {
			// Create array adapter to feed the spinner
			spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, equipmentTypes);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerTypeSelect.setAdapter(spinnerAdapter);

			spinnerTypeSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Reads from the adapter, not equipmentTypes, because the search filter may
					// have narrowed the list so positions no longer match the full list. Each pick
					// is also saved as the default for the next new tag.
					selectedEquipmentType = spinnerAdapter.getItem(position);
					SharedPreferencesHelper.setLastTypeSelected(selectedEquipmentType, ActivityTagEditInfo.this);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			// Preselects the first type that matches case-insensitively, e.g. a saved "pump"
			// selects "Pump". With no match the spinner keeps its default position.
			if (selectedEquipmentType != null) {
				for (int i = 0; i < equipmentTypes.size(); i++) {
					String nextType = equipmentTypes.get(i);
					if (nextType.equalsIgnoreCase(selectedEquipmentType)) {
						spinnerTypeSelect.setSelection(i);
						break;
					}
				}
			}
			// Each keystroke filters the adapter's items by the typed text, narrowing what the
			// spinner offers.
			editTextTypeSearch.addTextChangedListener(filterTextWatcher);

			buttonAutoFill.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// A search that matches no type leaves no type to name the tag after.
					if (spinnerAdapter.getCount() == 0)
						return;
					// Name is the selected type plus the last nine characters of the RFID number
					// with spaces removed, e.g. type Pump and rfidNum "3000 1234 5678 9ABC" take
					// "5678 9ABC" and give "Pump - 56789ABC". rfidNum must hold at least nine
					// characters for the substring.
					String tagName = spinnerAdapter.getItem(spinnerTypeSelect.getSelectedItemPosition()) + " - "
							+ rfidNum.substring(rfidNum.length() - 9, rfidNum.length()).replace(" ", "");

					editTextTagName.setText(tagName);
				}
			});
		}

		buttonScan = findViewById(R.id.buttonScanBarcode);
		buttonScan.setEnabled(true);
		buttonScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent barcodeScanIntent = new Intent(ActivityTagEditInfo.this, BarcodeDM77ScannerActivity.class);
                    // The scanner screen gets its mode as the enum's ordinal int under the
                    // ScanScreen key, so the value sent depends on the order of
                    // BarcodeScanScreenType's constants.
                    barcodeScanIntent.putExtra("ScanScreen", BarcodeScanScreenType.BARCODE_SCAN_SCREEN_TYPE_TAG_ASSIGN.ordinal());
                startActivityForResult(barcodeScanIntent, RC_BARCODE_CAPTURE);
			}
		});

		// Registered after every view that barcodeRead touches is bound; onDestroy clears it
		// again.
		gs.setCurrentBarcodeListener(this);
	}

    /**
     * Requires a typed name, then either inserts a new tag or updates the edited one. On success
     * the tag name goes back to the caller and the activity finishes; with an empty name an error
     * dialog is shown and nothing is saved.
     */
    public void updateTagInfo() {
		String tagName = editTextTagName.getText().toString();
		String barcode = editTextBarcode.getText().toString();
		String tagNotes = editTextTagNotes.getText().toString();
		String type = selectedEquipmentType;

		if (editTextTagName.length() != 0) {
			if (tagToEdit == null) {
				// A new tag gets a freshly generated UUID and the current time; barcode, notes,
				// type and the extra-fields timestamp are set after construction.
				IVTag ivTag = new IVTag(-1, rfidNum, tagName, ToolBox.generateUUID(), System.currentTimeMillis());
				ivTag.barcode = barcode;
				ivTag.equipmentNotes = tagNotes;
				ivTag.equipmentType = type;
				ivTag.extraFieldsTimestamp = System.currentTimeMillis();

				myDbHelper.tagsd.insertTag(ivTag);

				Intent name = new Intent();
				name.putExtra("tagName", ivTag.name);
				// Adds and edits return different result codes (TagAssign.resultAddedTag here, 30
				// below), so the caller can tell which happened; both carry the name under
				// tagName.
				setResult(TagAssign.resultAddedTag, name);
				ActivityTagEditInfo.this.finish();
			} else {
				tagToEdit.name = tagName;
				tagToEdit.barcode = barcode;
				// Both timestamps take the current time, and isClean is set false before the
				// update is written.
				tagToEdit.syncTimestamp = System.currentTimeMillis();
				tagToEdit.extraFieldsTimestamp = System.currentTimeMillis();
				tagToEdit.equipmentNotes = tagNotes;
				tagToEdit.equipmentType = type;
				tagToEdit.isClean = false;

				myDbHelper.tagsd.updateTag(tagToEdit);
				Intent name = new Intent();
				name.putExtra("tagName", tagToEdit.name);
				setResult(30, name);
				ActivityTagEditInfo.this.finish();
			}
		} else {
			showTagNameNotEnteredDialog();
		}
	}
	
	private final TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// ArrayAdapter filtering runs asynchronously, so the spinner list changes after this
			// call returns rather than within it.
			spinnerAdapter.getFilter().filter(s);
		}
	};
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
		// Clears the app-wide listener so later scans are not delivered to this destroyed screen.
		gs.setCurrentBarcodeListener(null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_tag_edit_info, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// The update action is the only path that writes to the database here; leaving the
			// screen any other way saves nothing.
			case R.id.buttonUpdate:
				updateTagInfo();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public BarcodeScanResult barcodeRead(String barcodeValue) {
		// A null value is ignored. Otherwise the scan replaces whatever barcode was typed and a
		// confirmation sound plays. Null is returned in every case.
		if (barcodeValue != null) {

			editTextBarcode.setText(barcodeValue);

			BarcodeFunctionHelper.playBarcodeScannedSound(this);
		}

		return null;
	}

	private void showTagNameNotEnteredDialog() {

		SweetAlertDialog sad = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).setTitleText("Tag Name Not Entered")
				.setContentText("The tag must have a name.")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismissWithAnimation();
					}
				});
		// Not cancelable, so the dialog closes only through its confirm button.
		sad.setCancelable(false);
		sad.show();

	}
}
