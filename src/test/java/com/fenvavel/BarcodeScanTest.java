package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvavel.barcode.BarcodeDM77ScannerActivity;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.menu.ActivityLocationList;
import com.fenvavel.testing.Reader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

	static final String PUMP = "E200 3412 DC03 0118 1234 5601";
	static final String HOSE = "E200 3412 DC03 0118 1234 5602";
	static final String UNKNOWN = "E200 3412 DC03 0118 1234 5699";

	@Rule
	public final Reader reader = new Reader();

	private DataBaseHelper db;

	@Before
	public void setUp() {
		db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
	}

	@Test
	public void codesTypedIntoTheScannerOfALocationInventoryAreCountedThere() throws Exception {
		IVTLocation warehouse = new IVTLocation();
		warehouse.locationName = "Main Warehouse";
		warehouse.cloudUUID = UUID.randomUUID().toString();
		db.dataSourceLocation.insert(warehouse);
		withBarcode(Reader.storeTag(PUMP, "Pump"), "0001", warehouse);
		withBarcode(Reader.storeTag(HOSE, "Hose"), "0002", warehouse);
		reader.choose(5);
		ActivityLocationJobSelection menu = Robolectric.buildActivity(ActivityLocationJobSelection.class).setup().get();
		menu.findViewById(R.id.inventoryButton).performClick();
		ActivityLocationList locations = Robolectric.buildActivity(ActivityLocationList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Reader.tap(locations.findViewById(R.id.expandableListViewLocations), "Main Warehouse");
		ActivityController<ActivityLocationInventory> inventory = Robolectric.buildActivity(ActivityLocationInventory.class,
				shadowOf(locations).getNextStartedActivity()).setup();

		inventory.get().findViewById(R.id.buttonBarcode).performClick();
		inventory.pause();
		BarcodeDM77ScannerActivity scanner = Robolectric.buildActivity(BarcodeDM77ScannerActivity.class,
				shadowOf(inventory.get()).getNextStartedActivity()).setup().get();
		TextView message = scanner.findViewById(R.id.textViewScanMessage);
		scan(scanner, "9999");
		assertEquals("", message.getText().toString());
		assertEquals("Scanned: 0", ((TextView) scanner.findViewById(R.id.textViewNumber1)).getText().toString());

		scan(scanner, "0001");
		assertEquals("Tag Scanned: Pump\nBarcode Scanned: 0001", message.getText().toString());
		assertEquals("Scanned: 1", ((TextView) scanner.findViewById(R.id.textViewNumber1)).getText().toString());
		assertEquals("Scanned: 1 / 2", ((TextView) inventory.get().findViewById(R.id.textViewTransferInfo)).getText().toString());
		assertEquals(Color.rgb(0, 128, 0), Reader.colorOf(inventory.get().findViewById(R.id.listView), PUMP));

		// the last of the location's tags: back on the inventory, the scan is complete
		scan(scanner, "0002");
		inventory.resume();
		assertTrue(Reader.dialogTitle().startsWith("All tags of Main Warehouse were detected on "));
	}

	@Test
	public void theScannedCodeFillsTheBarcodeOfANewTagsInfo() throws Exception {
		reader.choose(1);
		reader.inRange(UNKNOWN);
		TagAssign assign = Robolectric.buildActivity(TagAssign.class).setup().get();
		ActivityTagEditInfo info = Robolectric.buildActivity(ActivityTagEditInfo.class, shadowOf(assign).getNextStartedActivity()).setup().get();

		info.findViewById(R.id.buttonScanBarcode).performClick();
		BarcodeDM77ScannerActivity scanner = Robolectric.buildActivity(BarcodeDM77ScannerActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		scan(scanner, "0123456789012");
		assertTrue(scanner.isFinishing());
		assertEquals("0123456789012", ((EditText) info.findViewById(R.id.editTextBarcode)).getText().toString());

		((EditText) info.findViewById(R.id.editTextTagName)).setText("Generator");
		shadowOf(info).clickMenuItem(R.id.buttonUpdate);
		assertEquals(UNKNOWN, db.tagsd.queryForTagByBarcode("0123456789012").rfidNumber);
	}

	/** The scanner types the code into the screen and ends it with Enter. */
	private static void scan(BarcodeDM77ScannerActivity scanner, String code) {
		EditText input = scanner.findViewById(R.id.editTextBarcodeInput);
		input.setText(code);
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private void withBarcode(IVTag tag, String barcode, IVTLocation location) {
		tag.barcode = barcode;
		tag.latestLocationUUID = location.cloudUUID;
		db.tagsd.updateTag(tag);
	}
}
