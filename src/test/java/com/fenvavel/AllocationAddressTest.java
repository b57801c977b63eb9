/*
 * Robolectric tests of allocating dispatched tags to a new job at a picked address. setUp puts two
 * tags on the open dispatch list "Quayside Fitout". Each test then reaches the allocation screen
 * from the home menu through Jobs and Allocate, confirms the dialog, grants fine location and
 * follows the place picker. The first test seeds a GPS fix and edits the latitude and address in
 * the picker. It checks the new job's address and coordinates, both tags, the closed list, and
 * that the job report opens and ends the allocation. The second test has no fix, backs out of the
 * picker and checks that nothing was allocated.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVDispatchTag;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.testing.AppProcess;
import com.fenvavel.testing.Reader;
import com.fenvavel.testing.SetupScreens;
import com.sucho.placepicker.PlacePickerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AllocationAddressTest {

	static final String DRILL = "E200 3412 DC03 0118 1234 5701";
	static final String LADDER = "E200 3412 DC03 0118 1234 5702";

	@Rule
	public final AppProcess process = new AppProcess();
	@Rule
	public final Reader reader = new Reader();

	private Application app;
	private DataBaseHelper db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = ((GlobalState) app).getDbHelper();
		dispatch(DRILL, "Drill");
		dispatch(LADDER, "Ladder");
	}

	@Test
	public void addAsksForLocationPicksAnAddressAtTheLastFixAndOpensTheNewJobsReport() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5072);
		fix.setLongitude(-0.1276);
		// Seeds the last known GPS fix that the picker is expected to start from.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		JobAllocationActivity allocation = openAllocation();

		allocation.findViewById(R.id.button_allocate).performClick();
		// Confirms the dialog that Allocate opens; the location permission request follows.
		press(cn.pedant.SweetAlert.R.id.neutral_button);
		grantLocation(allocation);

		PlacePickerActivity picker = openPicker(allocation);
		assertEquals("51.5072", text(picker, PlacePickerActivity.LATITUDE_ID));
		assertEquals("-0.1276", text(picker, PlacePickerActivity.LONGITUDE_ID));
		((EditText) picker.findViewById(PlacePickerActivity.LATITUDE_ID)).setText("51.5101");
		((EditText) picker.findViewById(PlacePickerActivity.ADDRESS_ID)).setText("12 Quay Street");
		// Only the latitude was changed, so the job should take 51.5101 while keeping the
		// prefilled longitude of -0.1276.
		picker.findViewById(PlacePickerActivity.OK_ID).performClick();
		returnFrom(allocation, picker);

		IVJob job = db.jobsd.queryForJobByName("Quayside Fitout");
		assertEquals("12 Quay Street", job.dispatchStreetAddress);
		// A delta of 0 demands the exact stored value.
		assertEquals(51.5101, job.dispatchLat, 0);
		assertEquals(-0.1276, job.dispatchLon, 0);
		// Both dispatched tags end up in the job, and no dispatch list stays open.
		assertEquals(2, db.tijsd.queryForTagsInJob(job).size());
		assertTrue(db.dispatchds.getAllOpenDispatchLists().isEmpty());

		// The allocation screen starts the job report for result, with the new job's row id in
		// "_id".
		IntentForResult report = shadowOf(allocation).getNextStartedActivityForResult();
		assertEquals(JobReportActivity.class.getName(), report.intent.getComponent().getClassName());
		assertEquals(job.rowId, report.intent.getLongExtra("_id", -1));
		JobReportActivity reportScreen = Robolectric.buildActivity(JobReportActivity.class, report.intent).setup().get();
		assertEquals("Quayside Fitout", text(reportScreen, R.id.textViewJobName));
		assertEquals("2", text(reportScreen, R.id.textViewTotal));
		// Delivering the report's return with result code 1 must finish the allocation screen.
		shadowOf(allocation).receiveResult(report.intent, 1, null);
		assertTrue(allocation.isFinishing());
	}

	@Test
	public void withoutAFixThePickerStartsEmptyAndBackingOutAllocatesNothing() {
		JobAllocationActivity allocation = openAllocation();

		allocation.findViewById(R.id.button_allocate).performClick();
		press(cn.pedant.SweetAlert.R.id.neutral_button);
		grantLocation(allocation);

		PlacePickerActivity picker = openPicker(allocation);
		assertEquals("", text(picker, PlacePickerActivity.LATITUDE_ID));
		assertEquals("", text(picker, PlacePickerActivity.LONGITUDE_ID));
		// OK without an address keeps the picker open; back cancels it
		picker.findViewById(PlacePickerActivity.OK_ID).performClick();
		assertFalse(picker.isFinishing());
		picker.onBackPressed();
		returnFrom(allocation, picker);

		// No job was created under the list's name, and the list is still open.
		assertNull(db.jobsd.queryForJobByName("Quayside Fitout"));
		assertEquals(1, db.dispatchds.getAllOpenDispatchLists().size());
		// nothing started since the allocation screen itself
		assertEquals(JobAllocationActivity.class.getName(), shadowOf(allocation).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(allocation.isFinishing());
	}

	/** The tag is out on the dispatch list "Quayside Fitout". */
	private void dispatch(String rfid, String name) {
		// Stores the tag, then a dispatched row for it under list id "list-1". The row id is the
		// RFID plus "-dispatch", so the two tags' rows stay distinct.
		Reader.storeTag(rfid, name);
		db.dispatchds.insertDispatchTag(new IVDispatchTag(rfid + "-dispatch", 0L, -1L, rfid, name, 1000L, 0L,
				IVDispatchTag.STATUS_DISPATCHED, "Quayside Fitout", "list-1"));
	}

	/** Home menu with the paired reader, Jobs, Allocate, the list. */
	private JobAllocationActivity openAllocation() {
		FenvavelMenu menu = reader.choose(4);
		menu.findViewById(R.id.jobsButton).performClick();
		JobSelection selection = SetupScreens.opened(menu, JobSelection.class);
		selection.findViewById(R.id.allocateButton).performClick();
		// Picks the first entry of the list dialog, which is the single open dispatch list made in
		// setUp.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		JobAllocationActivity allocation = SetupScreens.opened(selection, JobAllocationActivity.class);
		// Runs the main looper's pending work so the allocation screen has finished posted tasks
		// before it is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return allocation;
	}

	/** The screen asked for the fine location; the person allows it. */
	private void grantLocation(Activity activity) {
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Checks that the screen asked for fine location before the grant.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		// the system's permission screen
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// Grants the permission in the shadow app, then hands the grant to the screen's callback,
		// as the system would after its permission screen.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PlacePickerActivity openPicker(Activity from) {
		// Takes the next activity started for result and builds the picker with that very intent,
		// so the extras the screen passed reach it.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(PlacePickerActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(PlacePickerActivity.class, started.intent).setup().get();
	}

	/** Delivers what the picker ended with to the screen that started it. */
	static void returnFrom(Activity from, PlacePickerActivity picker) {
		assertTrue(picker.isFinishing());
		// Feeds the picker's result code and intent to the starting screen's onActivityResult,
		// under the picker's own request intent.
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(int buttonId) {
		// Clicks a button in the most recent dialog and runs the main looper so the work the click
		// sets off completes.
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
