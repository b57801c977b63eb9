/*
 * Checks the barcode scanner screen as an input path in three flows: a location's inventory count,
 * the barcode of a new tag's info, and dispatch, allocation and pickup after an employee login
 * that allows barcodes. Each test seeds the database through the application's helper and opens
 * each screen by building the activity named in the intent the previous screen started. Codes go
 * in through scan, which types the code and sends Enter. withBarcode gives a stored tag a code so
 * that scans can match it, and scannerOf opens the scanner from any screen that has a Barcode
 * button.
 */
package com.fenvavel;

import static com.fenvavel.testing.SetupScreens.enterName;
import static com.fenvavel.testing.SetupScreens.enterSetting;
import static com.fenvavel.testing.SetupScreens.openSettings;
import static com.fenvavel.testing.SetupScreens.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvavel.barcode.BarcodeDM77ScannerActivity;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.menu.ActivityLocationList;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.menu.JobPickupDispatchJobList;
import com.fenvavel.testing.Reader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

	/**
	 * Tags are stored only by the tests that need them here; UNKNOWN is never stored.
	 */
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
		// Each row holds RFID, name and barcode; both tags are placed at the warehouse, so the
		// inventory expects exactly two.
		for (String[] tag : new String[][] { { PUMP, "Pump", "0001" }, { HOSE, "Hose", "0002" } }) {
			IVTag stored = Reader.storeTag(tag[0], tag[1]);
			// The location is set before withBarcode, whose updateTag call writes both fields at
			// once.
			stored.latestLocationUUID = warehouse.cloudUUID;
			withBarcode(stored, tag[2]);
		}
		reader.choose(5);
		ActivityLocationJobSelection menu = Robolectric.buildActivity(ActivityLocationJobSelection.class).setup().get();
		menu.findViewById(R.id.inventoryButton).performClick();
		ActivityLocationList locations = Robolectric.buildActivity(ActivityLocationList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Reader.tap(locations.findViewById(R.id.expandableListViewLocations), "Main Warehouse");
		ActivityController<ActivityLocationInventory> inventory = Robolectric.buildActivity(ActivityLocationInventory.class,
				shadowOf(locations).getNextStartedActivity()).setup();

		inventory.get().findViewById(R.id.buttonBarcode).performClick();
		// The inventory is paused while the scanner is in front and resumed at the end, and the
		// completion dialog is checked only after that resume.
		inventory.pause();
		BarcodeDM77ScannerActivity scanner = Robolectric.buildActivity(BarcodeDM77ScannerActivity.class,
				shadowOf(inventory.get()).getNextStartedActivity()).setup().get();
		TextView message = scanner.findViewById(R.id.textViewScanMessage);
		// A code that no stored tag carries leaves the message empty and the count at zero.
		scan(scanner, "9999");
		assertEquals("", message.getText().toString());
		assertEquals("Scanned: 0", ((TextView) scanner.findViewById(R.id.textViewNumber1)).getText().toString());

		// A matching code updates the scanner's own count and also reaches the paused inventory,
		// whose 1 / 2 total and green pump row show the match.
		scan(scanner, "0001");
		assertEquals("Tag Scanned: Pump\nBarcode Scanned: 0001", message.getText().toString());
		assertEquals("Scanned: 1", ((TextView) scanner.findViewById(R.id.textViewNumber1)).getText().toString());
		assertEquals("Scanned: 1 / 2", ((TextView) inventory.get().findViewById(R.id.textViewTransferInfo)).getText().toString());
		assertEquals(Color.rgb(0, 128, 0), Reader.colorOf(inventory.get().findViewById(R.id.listView), PUMP));

		// the last of the location's tags: back on the inventory, the scan is complete
		scan(scanner, "0002");
		inventory.resume();
		// Only the start of the title is compared, because the rest is not fixed by this test.
		assertTrue(Reader.dialogTitle().startsWith("All tags of Main Warehouse were detected on "));
	}

	@Test
	public void theScannedCodeFillsTheBarcodeOfANewTagsInfo() throws Exception {
		reader.choose(1);
		// The only tag in range is unknown, so the tag assignment screen starts the info screen,
		// which the next line builds from that intent.
		reader.inRange(UNKNOWN);
		TagAssign assign = Robolectric.buildActivity(TagAssign.class).setup().get();
		ActivityTagEditInfo info = Robolectric.buildActivity(ActivityTagEditInfo.class, shadowOf(assign).getNextStartedActivity()).setup().get();

		info.findViewById(R.id.buttonScanBarcode).performClick();
		BarcodeDM77ScannerActivity scanner = Robolectric.buildActivity(BarcodeDM77ScannerActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		scan(scanner, "0123456789012");
		// One scan finishes the scanner, and its code lands in the info screen's barcode field.
		assertTrue(scanner.isFinishing());
		assertEquals("0123456789012", ((EditText) info.findViewById(R.id.editTextBarcode)).getText().toString());

		((EditText) info.findViewById(R.id.editTextTagName)).setText("Generator");
		shadowOf(info).clickMenuItem(R.id.buttonUpdate);
		// Saving the info stores the barcode with the tag, so a lookup by barcode returns the
		// unknown tag's RFID.
		assertEquals(UNKNOWN, db.tagsd.queryForTagByBarcode("0123456789012").rfidNumber);
	}

	@Test
	public void barcodeEntryOfferedAfterTheEmployeeLoginScansIntoDispatchAllocationAndPickup() throws Exception {
		IVTEmployee employee = new IVTEmployee();
		employee.companyID = "E18";
		employee.employeeName = "Sam Roe";
		employee.cloudUUID = UUID.randomUUID().toString();
		// The flag is set on the employee whose company ID the login below enters.
		employee.barCodeEnabled = "1";
		db.esd.insertEmployee(employee);
		withBarcode(Reader.storeTag(PUMP, "Pump"), "0001");
		withBarcode(Reader.storeTag(HOSE, "Hose"), "0002");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		RuntimeEnvironment.getApplication().getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
				.putInt(FenvavelAndroid.APP_LEVEL, 2).commit();
		ActivityController<FenvavelMenu> home = Robolectric.buildActivity(FenvavelMenu.class).setup();
		// Before the login, the picker lists one reader and the New Reader row, with no barcode
		// entry.
		assertEquals(List.of("Reader: IVT-1", "New Reader"), Reader.rows(Reader.picker(home.get())));

		// Settings, the employee login, back to the home menu: the barcode entry, chosen there
		home.pause();
		enterSetting(openSettings(home.get()), "pref_key_employee", "E18");
		home.resume();
		Spinner picker = Reader.picker(home.get());
		assertEquals(List.of("Reader: IVT-1", "Reader: Barcode", "New Reader"), Reader.rows(picker));
		// Listing the entry starts no screen by itself.
		assertNull(shadowOf(home.get()).getNextStartedActivity());
		// Selecting row 1 and idling the main looper lets the choice be kept; a freshly built menu
		// shows position 1 again, proving the choice persists.
		picker.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Reader.picker(Robolectric.buildActivity(FenvavelMenu.class).setup().get()).getSelectedItemPosition());

		home.get().findViewById(R.id.jobsButton).performClick();
		JobSelection jobs = opened(home.get(), JobSelection.class);
		jobs.findViewById(R.id.dispatchButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		JobDispatchActivity dispatch = opened(jobs, JobDispatchActivity.class);
		BarcodeDM77ScannerActivity scanner = scannerOf(dispatch);
		scan(scanner, "0001");
		scan(scanner, "0002");
		// Two scans show 2; the estimate is then set to the same number before dispatching, and
		// the job is named Truck 7.
		assertEquals("2", ((TextView) dispatch.findViewById(R.id.textViewDetectedVsEstimate)).getText().toString());
		((EditText) dispatch.findViewById(R.id.estimate)).setText("2");
		shadowOf(dispatch).clickMenuItem(R.id.buttonDispatch);
		enterName("Truck 7");
		Reader.confirmDialog();

		// allocation: the pump goes back to the warehouse, the hose to the new job
		shadowOf(jobs).receiveResult(dispatch.getIntent(), shadowOf(dispatch).getResultCode(), shadowOf(dispatch).getResultIntent());
		jobs.findViewById(R.id.allocateButton).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		JobAllocationActivity allocation = opened(jobs, JobAllocationActivity.class);
		scanner = scannerOf(allocation);
		scan(scanner, "0001");
		// Scanning one of the two dispatched tags splits the counts into 1 and 1 on both the
		// scanner and the allocation screen.
		assertEquals("Allocated: 1", ((TextView) scanner.findViewById(R.id.textViewNumber1)).getText().toString());
		assertEquals("Unallocated: 1", ((TextView) scanner.findViewById(R.id.textViewNumber2)).getText().toString());
		assertEquals("Total: 2 / Allocated: 1 / Unallocated: 1", ((TextView) allocation.findViewById(R.id.textViewScanNumber)).getText().toString());
		allocation.findViewById(R.id.button_allocate).performClick();
		Reader.confirmDialog();

		jobs.findViewById(R.id.pickupButton).performClick();
		JobPickupDispatchJobList pickups = opened(jobs, JobPickupDispatchJobList.class);
		// The first row of the pickup list is taken as the job dispatched above.
		shadowOf(pickups.getListView()).performItemClick(0);
		JobPickupActivity pickup = opened(pickups, JobPickupActivity.class);
		scan(scannerOf(pickup), "0002");
		// With the pump allocated away, one scan of the hose gives 1 / 1 and completes the pickup
		// of Truck 7.
		assertEquals("Scanned: 1 / 1", ((TextView) pickup.findViewById(R.id.textViewScanNumber)).getText().toString());
		assertTrue(Reader.dialogTitle().startsWith("All tags of Truck 7 "));
	}

	/** Presses the screen's Barcode button and opens the scanner it starts. */
	private static BarcodeDM77ScannerActivity scannerOf(Activity screen) {
		screen.findViewById(R.id.buttonBarcode).performClick();
		return opened(screen, BarcodeDM77ScannerActivity.class);
	}

	/** The scanner types the code into the screen and ends it with Enter. */
	private static void scan(BarcodeDM77ScannerActivity scanner, String code) {
		EditText input = scanner.findViewById(R.id.editTextBarcodeInput);
		input.setText(code);
		// Enter is sent as a down event followed by an up event, the way a key press arrives.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Sets the field on the object passed in and writes it with updateTag, so any other field
	 * changed on that object beforehand is written as well.
	 */
	private void withBarcode(IVTag tag, String barcode) {
		tag.barcode = barcode;
		db.tagsd.updateTag(tag);
	}
}
