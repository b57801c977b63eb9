/*
 * Drives the location inventory and transfer screens with a Reader rule that decides which tag
 * RFIDs are in range for each scan. setUp stores a warehouse and a truck, places the pump and hose
 * at the warehouse and the ladder at the truck, and chooses the reader before any screen opens.
 * Each test reaches its screen through open(), which goes from the location menu through the
 * location list to the named location. The tests then scan, answer dialogs, and check the saved
 * report rows, tag locations and history.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJobInstance;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTLocationHistory;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJobInstance;
import com.fenvavel.menu.ActivityLocationList;
import com.fenvavel.testing.Reader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LocationScanTest {

	/**
	 * Expected text colours of list rows: tags that were read are green, and tags still missing
	 * are red.
	 */
	static final int GREEN = Color.rgb(0, 128, 0);
	static final int RED = Color.rgb(205, 0, 0);
	/**
	 * Stored tag RFIDs; UNKNOWN is never stored, so reading it yields an unassigned tag.
	 */
	static final String PUMP = "E200 3412 DC03 0118 1234 5601";
	static final String HOSE = "E200 3412 DC03 0118 1234 5602";
	static final String LADDER = "E200 3412 DC03 0118 1234 5603";
	static final String UNKNOWN = "E200 3412 DC03 0118 1234 5699";

	/**
	 * Test rule that simulates the reader; tests call choose() and inRange() on it before
	 * scanning.
	 */
	@Rule
	public final Reader reader = new Reader();

	private DataBaseHelper db;
	private IVTLocation warehouse;
	private IVTLocation truck;

	@Before
	public void setUp() {
		db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
		// Each location gets a random cloud UUID from location(), so tag and history checks
		// compare against these objects.
		warehouse = location("Main Warehouse", IVTLocation.LOCATION_TYPE_WAREHOUSE);
		truck = location("Truck 1", IVTLocation.LOCATION_TYPE_TRUCK);
		at(Reader.storeTag(PUMP, "Pump"), warehouse);
		at(Reader.storeTag(HOSE, "Hose"), warehouse);
		at(Reader.storeTag(LADDER, "Ladder"), truck);
		// The reader is chosen before any screen is built, so every screen the tests open uses it.
		reader.choose(5);
	}

	@Test
	public void inventoryTurnsTheLocationsTagsGreenAndSavesTheReportWithTheExtras() throws Exception {
		// The pump belongs here, the ladder belongs to the truck and UNKNOWN is not stored, so
		// only 1 of the warehouse's 2 tags counts as scanned.
		reader.inRange(PUMP, LADDER, UNKNOWN);
		ActivityLocationInventory scan = (ActivityLocationInventory) open(R.id.inventoryButton, "Main Warehouse");
		ExpandableListView list = scan.findViewById(R.id.listView);
		assertEquals("Scanned: 1 / 2", ((TextView) scan.findViewById(R.id.textViewTransferInfo)).getText().toString());
		assertEquals(GREEN, Reader.colorOf(list, PUMP));
		assertEquals(RED, Reader.colorOf(list, HOSE));
		assertEquals("Tags Not At Location", Reader.groupOf(list, LADDER));
		assertEquals("Unassigned Tags", Reader.groupOf(list, UNKNOWN));
		assertTrue(Reader.listed(list, LADDER));

		// Reading the hose completes the warehouse. The ladder and unknown tag, still in range,
		// trigger the extras dialog.
		reader.inRange(PUMP, HOSE, LADDER, UNKNOWN);
		Reader.scanAgain();
		assertEquals(GREEN, Reader.colorOf(list, HOSE));
		AlertDialog extras = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Extra Tags Detected.", shadowOf(extras).getTitle().toString());
		extras.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, including starting the report activity.
		shadowOf(Looper.getMainLooper()).idle();

		Intent report = shadowOf(scan).getNextStartedActivity();
		assertEquals(FixedJobReportActivity.class.getName(), report.getComponent().getClassName());
		IVJobInstance instance = db.jobisd.queryForJobByUUID(report.getStringExtra("FOREIGN_UUID"));
		assertEquals("Main Warehouse", instance.jobName);
		assertTrue(instance.jobComplete);
		ArrayList<IVTagInJobInstance> rows = db.tijisd.getTagsInJobInstance(instance);
		// Three rows are saved: pump, hose and ladder. The unstored tag gets no row, and only the
		// ladder is extra, linked to the truck it was last at.
		assertEquals(3, rows.size());
		for (IVTagInJobInstance row : rows) {
			assertTrue(row.detected);
			assertEquals(row.tagRFID.equals(LADDER), row.isExtraTag);
			if (row.isExtraTag) {
				assertEquals(truck.cloudUUID, row.otherJobUUID);
			}
		}
	}

	@Test
	public void aTagMarkedByHandStaysTheTagAskedAboutAndALaterReadOfItIsNoExtra() throws Exception {
		// The employee has manual scanning enabled and is made active, which lets a list tap offer
		// to mark a tag by hand.
		IVTEmployee employee = new IVTEmployee();
		employee.companyID = "E1";
		employee.employeeName = "Pat Lee";
		employee.cloudUUID = "emp-uuid-1";
		employee.manualScanEnabled = 1;
		db.esd.insertEmployee(employee);
		// Committed before the screen opens, so the scan screen finds the active employee.
		RuntimeEnvironment.getApplication().getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, 0).edit()
				.putString(FenvavelAndroid.ACTIVE_EMPLOYEE_UUID, employee.cloudUUID).commit();
		ActivityLocationInventory scan = (ActivityLocationInventory) open(R.id.inventoryButton, "Main Warehouse");
		ExpandableListView list = scan.findViewById(R.id.listView);

		// the pump is read while the dialog for the hose is open
		Reader.tap(list, HOSE);
		assertEquals("Manually mark Hose as scanned?", Reader.dialogContent());
		reader.inRange(PUMP);
		// The pump read arrives while the hose's dialog is open; confirming must still mark the
		// hose, not the newly read pump.
		Reader.scanAgain();
		Reader.confirmDialog();
		assertEquals(GREEN, Reader.colorOf(list, HOSE));
		assertTrue(Reader.dialogTitle().startsWith("All tags of Main Warehouse were detected"));

		// A later real read of the hose still saves it with scanType 2 from the hand mark, and
		// does not make it an extra.
		reader.inRange(PUMP, HOSE);
		Reader.scanAgain();
		Reader.confirmDialog();
		IVJobInstance instance = db.jobisd.queryForJobByUUID(shadowOf(scan).getNextStartedActivity().getStringExtra("FOREIGN_UUID"));
		ArrayList<IVTagInJobInstance> rows = db.tijisd.getTagsInJobInstance(instance);
		assertEquals(2, rows.size());
		for (IVTagInJobInstance row : rows) {
			assertFalse(row.isExtraTag);
			assertEquals(row.tagRFID.equals(HOSE) ? 2 : 0, row.scanType);
		}
	}

	@Test
	public void transferMovesTheTagsReadToTheLocationAndWritesTheirHistory() throws Exception {
		// The ladder is moving from the truck, the pump is already here and UNKNOWN is not stored,
		// so only the ladder counts as scanned.
		reader.inRange(LADDER, PUMP, UNKNOWN);
		ActivityLocationTransfer scan = (ActivityLocationTransfer) open(R.id.transferButton, "Main Warehouse");
		ExpandableListView list = scan.findViewById(R.id.listView);
		assertEquals("Main Warehouse - Tags Scanned: 1", ((TextView) scan.findViewById(R.id.textViewTransferInfo)).getText().toString());
		assertEquals("Tags scanned at location", Reader.groupOf(list, LADDER));
		assertEquals("Tags already at location", Reader.groupOf(list, PUMP));

		// The pickup button asks for confirmation before it transfers anything.
		scan.findViewById(R.id.button_pickup).performClick();
		Reader.confirmDialog();

		Intent report = shadowOf(scan).getNextStartedActivity();
		assertEquals(ActivityTransferReport.class.getName(), report.getComponent().getClassName());
		IVTag ladder = db.tagsd.queryForTagByRFID(LADDER);
		// After the transfer, the ladder's latest location is the warehouse.
		assertEquals(warehouse.cloudUUID, ladder.latestLocationUUID);
		assertEquals("Main Warehouse", ladder.latestLocationName);
		// Only the ladder got a history row under this transfer's UUID. The pump did not move, and
		// the unknown tag has no stored record.
		ArrayList<IVTLocationHistory> history = db.dataSourceLocationHistory.queryByTransferUUID(report.getStringExtra("transferUUID"));
		assertEquals(1, history.size());
		assertEquals(ladder.cloudUUID, history.get(0).tagUUID);
		assertEquals(warehouse.cloudUUID, history.get(0).locationUUID);
		// The static change list keeps the ladder's previous location, the truck.
		assertEquals(truck.cloudUUID, ActivityLocationTransfer.locationChanges.get(0).location.cloudUUID);
		// Opens the transfer report with the same Intent, to check that it builds from these
		// extras.
		Robolectric.buildActivity(ActivityTransferReport.class, report).setup();
	}

	@Test
	public void nothingReadTransfersNothingAndATransferToAJobSiteOpensItsJobReport() throws Exception {
		// No tags are put in range, so the first pickup finds nothing to transfer.
		IVTLocation site = location("Smith House", IVTLocation.LOCATION_TYPE_JOB);
		ActivityLocationTransfer scan = (ActivityLocationTransfer) open(R.id.transferButton, "Smith House");
		scan.findViewById(R.id.button_pickup).performClick();
		assertEquals("No tags have been transferred!", Reader.dialogContent());
		Reader.confirmDialog();

		// With the hose read, the transfer goes ahead, and because the target is a job site it
		// opens the job report.
		reader.inRange(HOSE);
		Reader.scanAgain();
		scan.findViewById(R.id.button_pickup).performClick();
		Reader.confirmDialog();
		Intent report = shadowOf(scan).getNextStartedActivity();
		assertEquals(ActivityLocationJobReport.class.getName(), report.getComponent().getClassName());
		assertEquals(site.cloudUUID, db.tagsd.queryForTagByRFID(HOSE).latestLocationUUID);
	}

	/**
	 * Creates a location with a random cloud UUID and keeps the row id returned by the insert.
	 */
	private IVTLocation location(String name, int type) {
		IVTLocation location = new IVTLocation();
		location.locationName = name;
		location.locationType = type;
		location.cloudUUID = UUID.randomUUID().toString();
		location.rowID = db.dataSourceLocation.insert(location);
		return location;
	}

	/**
	 * Sets the tag's latest location fields and writes the tag back to the database.
	 */
	private void at(IVTag tag, IVTLocation location) {
		tag.latestLocationUUID = location.cloudUUID;
		tag.latestLocationName = location.locationName;
		db.tagsd.updateTag(tag);
	}

	/** From the location menu's button, through the location list, the screen of this location. */
	private Activity open(int button, String locationName) {
		ActivityLocationJobSelection menu = Robolectric.buildActivity(ActivityLocationJobSelection.class).setup().get();
		menu.findViewById(button).performClick();
		ActivityLocationList locations = Robolectric.buildActivity(ActivityLocationList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Reader.tap(locations.findViewById(R.id.expandableListViewLocations), locationName);
		Intent intent = shadowOf(locations).getNextStartedActivity();
		// The inventory button leads to the inventory screen; any other button is taken to be the
		// transfer button.
		Class<? extends Activity> screen = button == R.id.inventoryButton ? ActivityLocationInventory.class : ActivityLocationTransfer.class;
		// Checks that the location list routed to the screen this button should reach.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
