/*
 * Robolectric tests of the job report for the job location "Riverside Build". setUp stores the
 * location with a start time five hours back, history rows place tags at locations at chosen
 * times, and openReport walks from the home menu through Reports and Job Reports to tap it. Tests
 * check the counts, billed hours, rows and shared CSV, the reminder and completion switches, the
 * signature flow and the GPS address picker, reading results back through stored(), which reloads
 * the location row. setUp points FirebaseStorage.DIRECTORY_PROPERTY at a temporary folder, where
 * the uploaded signature is later found, and tearDown clears it.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTLocationHistory;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.menu.ActivityLocationList;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.menu.JobViewMenu;
import com.fenvavel.testing.AppProcess;
import com.fenvavel.testing.Reader;
import com.fenvavel.testing.ReportScreens;
import com.fenvavel.testing.SetupScreens;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.firebase.storage.FirebaseStorage;
import com.sucho.placepicker.PlacePickerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationJobReportTest {

	/**
	 * One hour in milliseconds; the history times are offsets from start in whole hours.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * Month-day-year and 24-hour time, matching the dates the report and CSV show.
	 */
	private static final SimpleDateFormat DATE = new SimpleDateFormat("MM-dd-yyyy HH:mm");

	@Rule
	public final AppProcess process = new AppProcess();
	@Rule
	public final TemporaryFolder bucket = new TemporaryFolder();

	private Application app;
	private DataBaseHelper db;
	private long start;
	private IVTLocation river;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = ((GlobalState) app).getDbHelper();
		// Write permission is granted before any screen opens; the CSV and signature files are
		// written during the tests.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The signature test later finds the uploaded file under this folder's root.
		System.setProperty(FirebaseStorage.DIRECTORY_PROPERTY, bucket.getRoot().getPath());
		// Five hours before now, so a record still open at the location has run about 5 hours
		// minus its offset from start.
		start = System.currentTimeMillis() - 5 * HOUR;
		// The history rows refer to this location by the UUID "loc-river".
		river = location("Riverside Build", IVTLocation.LOCATION_TYPE_JOB, "loc-river");
	}

	@After
	public void tearDown() {
		// Cleared so the property does not carry over into tests that run later in the same JVM.
		System.clearProperty(FirebaseStorage.DIRECTORY_PROPERTY);
	}

	@Test
	public void reportShowsTheCountsAndHoursOfTheHistoryAndSharesTheCsv() throws Exception {
		location("Main Yard", IVTLocation.LOCATION_TYPE_WAREHOUSE, "loc-yard");
		IVTag drill = tag("Drill", "E200 0001");
		IVTag ladder = tag("Ladder", "E200 0002");
		// Drill arrives at start and moves to the yard at start + 2 h, so 2 hours are done; Ladder
		// arrives at start + 1 h and stays, so about 4 hours are open.
		history(drill, "loc-river", start);
		history(drill, "loc-yard", start + 2 * HOUR);
		history(ladder, "loc-river", start + HOUR);

		ActivityLocationJobReport report = openReport();

		assertEquals("Riverside Build", text(report, R.id.textViewJobName));
		assertEquals("2", text(report, R.id.textViewTotal));
		assertEquals("1", text(report, R.id.textViewGreenNum)); // moved on
		assertEquals("1", text(report, R.id.textViewRedNum)); // still there
		double hours = Double.parseDouble(text(report, R.id.textViewYellowNum));
		// 2 + 4 = 6 hours, with a 0.2-hour margin for the time between setUp and this read.
		assertTrue("billed " + hours, hours >= 6 && hours < 6.2); // 2 h done, 4 h open
		ListView rows = report.findViewById(R.id.informationList);
		// Three entries, with the data rows at positions 1 (Drill) and 2 (Ladder).
		assertEquals(3, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(1, null, rows);
		assertEquals("Drill", text(first, R.id.des));
		assertEquals(DATE.format(new Date(start + 2 * HOUR)), text(first, R.id.end_date));
		assertEquals("2", text(first, R.id.bill_time));
		// Ladder has no move-out record, so its end shows "In Progress".
		assertEquals("In Progress", text(rows.getAdapter().getView(2, null, rows), R.id.end_date));

		// tapMenu returns whether the menu item was handled.
		assertTrue(ReportScreens.tapMenu(report, R.id.emailButton));
		// The started intent carries the ACTION_SEND intent in EXTRA_INTENT, the way a chooser
		// wraps it.
		Intent send = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.fenvavel.my.package.name.provider", file.getAuthority());
		// The file is named after the location, with "_In_Progress" because the job is not
		// complete.
		assertTrue(file.getPath().endsWith("Riverside Build_In_Progress.csv"));
		String[] lines = ReportScreens.sharedFile(file, report.getFilesDir()).split("\n");
		assertEquals(3, lines.length);
		assertEquals("\"Description\",\"RFID\",\"Start Time\",\"End Time\",\"Bill Hours\",\"Employee\"", lines[0]);
		assertEquals("\"Drill\",\"E200 0001\",\"" + DATE.format(new Date(start)) + "\",\"" + DATE.format(new Date(start + 2 * HOUR)) + "\",\"2\",\"Sam\"", lines[1]);
		// Only the start of Ladder's line is checked, because its bill hours grow with the time
		// elapsed.
		assertTrue(lines[2], lines[2].startsWith("\"Ladder\",\"E200 0002\",\"" + DATE.format(new Date(start + HOUR)) + "\",\"In Progress\",\"4"));
	}

	@Test
	public void reminderDueDateAndCompletionAreStoredAndShownAgain() {
		history(tag("Drill", "E200 0001"), "loc-river", start);
		ActivityLocationJobReport report = openReport();
		Switch reminder = report.findViewById(R.id.switchEnableDueDateReminder);
		// Changing the due date is disabled until the reminder switch is turned on.
		assertFalse(report.findViewById(R.id.buttonChangeDueDate).isEnabled());

		reminder.performClick();
		// Flipping the switch is stored at once.
		assertTrue(stored().hasPastDueReminder);
		report.findViewById(R.id.buttonChangeDueDate).performClick();
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, 10);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
		// The picker is set 10 days ahead before it is confirmed.
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// due a second into that day
		due.set(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH), 0, 0, 1);
		// Compared in whole seconds, so sub-second differences are ignored.
		assertEquals(due.getTimeInMillis() / 1000, stored().pastDueTime / 1000);
		// With the due date 10 days ahead, the text reads 9 days.
		assertEquals("Alert In: 9 days.", text(report, R.id.textViewDueDate));

		// shown again from what was stored
		ActivityLocationJobReport again = openReport();
		// A fresh report built from the stored row restores the switch, the button state and the
		// due text.
		assertTrue(((Switch) again.findViewById(R.id.switchEnableDueDateReminder)).isChecked());
		assertTrue(again.findViewById(R.id.buttonChangeDueDate).isEnabled());
		assertEquals("Alert In: 9 days.", text(again, R.id.textViewDueDate));

		// complete: stored, the header turns green and the reminder can no longer be changed
		((Switch) again.findViewById(R.id.switchJobComplete)).performClick();
		// Completing stores an end timestamp later than start.
		assertTrue(stored().endTimestamp > start);
		// The green header drawable is shown once the job is complete.
		assertEquals(R.drawable.headertag, shadowOf(((ImageView) again.findViewById(R.id.imageViewGreenTag)).getDrawable()).getCreatedFromResId());
		assertFalse(again.findViewById(R.id.switchEnableDueDateReminder).isEnabled());
		assertTrue(((Switch) openReport().findViewById(R.id.switchJobComplete)).isChecked());
	}

	@Test
	public void signaturesAreDrawnNamedStoredUploadedAndShownAgain() throws Exception {
		history(tag("Drill", "E200 0001"), "loc-river", start);
		ActivityLocationJobReport report = openReport();

		// a pickup signature waits for the job to be complete
		report.findViewById(R.id.buttonPickupSignature).performClick();
		// Before completion the pickup signature button only shows this toast.
		assertEquals("Cannot add pickup signature, job is not complete yet.", ShadowToast.getTextOfLatestToast());

		report.findViewById(R.id.buttonAllocationSignature).performClick();
		IntentForResult started = shadowOf(report).getNextStartedActivityForResult();
		// The allocation signature screen is built from the intent the report started for a
		// result.
		ActivitySignature signature = Robolectric.buildActivity(ActivitySignature.class, started.intent).setup().get();
		// The name dialog is the latest dialog once the signature screen is set up; the signer's
		// name is entered there.
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.name)).setText("Ann Lee");
		name.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		SignaturePad pad = signature.findViewById(R.id.signature_pad);
		// Save stays disabled until something has been drawn on the pad.
		assertFalse(signature.findViewById(R.id.save_button).isEnabled());
		draw(pad);
		signature.findViewById(R.id.save_button).performClick();
		// Runs the main-looper work that save queued before the files and rows are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(signature.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
		IVTLocation stored = stored();
		assertEquals("Ann Lee", stored.allocatedSignerName);
		assertTrue(stored.allocatedLocalSignatureFileName.endsWith(".png"));
		// The PNG is kept under "invistagsignature" in external storage, using the file name
		// stored on the location.
		File png = new File(Environment.getExternalStorageDirectory(), "invistagsignature/" + stored.allocatedLocalSignatureFileName);
		assertTrue(png.length() > 0);
		// The uploaded copy in the temporary folder has the same length as the local file.
		assertTrue(new File(bucket.getRoot(), stored.allocatedS3SignatureFileName).length() == png.length());
		// Delivering RESULT_OK back to the report turns the button's tint to green, #45A141.
		shadowOf(report).receiveResult(started.intent, Activity.RESULT_OK, null);
		ImageButton button = report.findViewById(R.id.buttonAllocationSignature);
		assertEquals(Color.parseColor("#45A141"), button.getImageTintList().getDefaultColor());

		// afterwards the report shows it, and it can't be changed
		report.findViewById(R.id.buttonAllocationSignature).performClick();
		ActivitySignature shown = Robolectric.buildActivity(ActivitySignature.class, shadowOf(report).getNextStartedActivityForResult().intent).setup().get();
		SignaturePad shownPad = shown.findViewById(R.id.signature_pad);
		// Opened again, the pad shows the saved signature but is disabled, so it cannot be
		// redrawn.
		assertFalse(shownPad.isEnabled());
		assertFalse(shownPad.isEmpty());
		assertEquals(View.GONE, shown.findViewById(R.id.textViewMissingSignature).getVisibility());
		// The signer's name is shown with the signature date in the shared format.
		assertEquals("Ann Lee - " + DATE.format(new Date(stored.allocatedSignatureDate)), text(shown, R.id.textViewNameDate));

		// once complete, the pickup signature opens
		((Switch) report.findViewById(R.id.switchJobComplete)).performClick();
		report.findViewById(R.id.buttonPickupSignature).performClick();
		Intent pickup = shadowOf(report).getNextStartedActivityForResult().intent;
		assertEquals(ActivitySignature.class.getName(), pickup.getComponent().getClassName());
		// Defaults to true when read, so false shows the extra was set for a pickup signature.
		assertFalse(pickup.getBooleanExtra(ActivitySignature.IS_ALLOCATION, true));
	}

	@Test
	public void gpsAsksForLocationThenPicksAnAddressFromTheLastFixAndStoresIt() {
		history(tag("Drill", "E200 0001"), "loc-river", start);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(53.3498);
		fix.setLongitude(-6.2603);
		// The last GPS fix is set before the report opens, so the picker can start from it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		ActivityLocationJobReport report = openReport();

		// the first tap asks for the permission, the next one opens the picker
		assertTrue(ReportScreens.tapMenu(report, R.id.gpsButton));
		PermissionsRequest request = shadowOf(report).getLastRequestedPermission();
		// Fine location is requested, through the platform's permission request activity.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(report).getNextStartedActivityForResult().intent.getAction());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ReportScreens.tapMenu(report, R.id.gpsButton);

		IntentForResult started = shadowOf(report).getNextStartedActivityForResult();
		PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, started.intent).setup().get();
		// The picker opens at the last fix's coordinates.
		assertEquals("53.3498", text(picker, PlacePickerActivity.LATITUDE_ID));
		assertEquals("-6.2603", text(picker, PlacePickerActivity.LONGITUDE_ID));
		((EditText) picker.findViewById(PlacePickerActivity.ADDRESS_ID)).setText("4 Quay Lane, Dublin");
		picker.findViewById(PlacePickerActivity.OK_ID).performClick();
		// AllocationAddressTest.returnFrom passes the picker's result back to the report.
		AllocationAddressTest.returnFrom(report, picker);

		IVTLocation stored = stored();
		assertEquals("4 Quay Lane, Dublin", stored.dispatchStreetAddress);
		assertEquals(53.3498, stored.dispatchLatitude, 0);
		// The typed address and the fix's coordinates are stored on the location.
		assertEquals(-6.2603, stored.dispatchLongitude, 0);
	}

	/** Home menu (level 5), Reports, Job Reports, the location. */
	private ActivityLocationJobReport openReport() {
		// Home menu opened at level 5.
		FenvavelMenu home = SetupScreens.openMenu(5);
		home.findViewById(R.id.reportsButton).performClick();
		JobViewMenu reports = SetupScreens.opened(home, JobViewMenu.class);
		reports.findViewById(R.id.dispatchReportsButton).performClick();
		ActivityLocationList list = SetupScreens.opened(reports, ActivityLocationList.class);
		// Taps the Riverside Build entry in the expandable list by its text.
		Reader.tap(list.findViewById(R.id.expandableListViewLocations), "Riverside Build");
		return SetupScreens.opened(list, ActivityLocationJobReport.class);
	}

	private IVTLocation location(String name, int type, String uuid) {
		IVTLocation location = new IVTLocation();
		location.locationName = name;
		location.locationType = type;
		location.cloudUUID = uuid;
		location.startTimestamp = start;
		// rowID takes the id that insert returns; stored() reloads by it.
		location.rowID = db.dataSourceLocation.insert(location);
		return location;
	}

	private IVTag tag(String name, String rfid) {
		// Tags get cloudUUID "<name>-uuid" and creation time start.
		IVTag tag = new IVTag(-1, rfid, name, name + "-uuid", start);
		tag.rowId = db.tagsd.insertTag(tag);
		return tag;
	}

	private void history(IVTag tag, String locationUUID, long time) {
		IVTLocationHistory history = new IVTLocationHistory();
		// Tag UUID plus time, unique for each tag and transfer time.
		history.cloudUUID = tag.cloudUUID + time;
		history.tagUUID = tag.cloudUUID;
		history.locationUUID = locationUUID;
		history.transferTime = time;
		// "Sam" appears as the Employee in the CSV rows.
		history.employeeName = "Sam";
		db.dataSourceLocationHistory.insert(history);
	}

	private IVTLocation stored() {
		return db.dataSourceLocation.queryById(river.rowID);
	}

	/** A stroke across the pad, as a finger draws it. */
	private static void draw(SignaturePad pad) {
		// The pad must have been laid out with a size before touches are sent.
		assertTrue(pad.getWidth() > 0 && pad.getHeight() > 0);
		long down = SystemClock.uptimeMillis();
		float[][] points = {{20, 40}, {60, 80}, {100, 50}, {140, 90}, {180, 60}};
		for (int i = 0; i < points.length; i++) {
			// First point is ACTION_DOWN, last is ACTION_UP, and the three in between are
			// ACTION_MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// All events share one down time and are spaced 20 ms apart.
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, points[i][0], points[i][1], 0));
		}
		assertFalse(pad.isEmpty());
	}

	/**
	 * Text of a TextView found on the activity by id.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Same as above, for a view such as a list row.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
