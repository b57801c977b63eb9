/*
 * Seeds a job site and two tags with no local history, publishes three history records to a stub
 * server, then walks from the home menu through reports and the location list to the site's job
 * report. The report is checked for counts and billed hours that can only come from the server's
 * records. Each test gets a fresh server from setUp, and tearDown stops it. The app level and
 * Bluetooth permissions are set before any screen is built, so the screens see them as soon as
 * they start.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.menu.ActivityLocationList;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.menu.JobViewMenu;
import com.fenvavel.testing.Background;
import com.fenvavel.testing.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 27: a location job report with no local history shows the history the server holds for it. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportHistoryTest {

	/**
	 * The Robolectric application; it is cast to GlobalState to reach the database helper.
	 */
	private Application app;
	private StubServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted up front so that screens opened later already hold the Bluetooth scan and
		// connect permissions.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		// A new stub server is started for each test and stopped in tearDown.
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void reportOfLocationWithoutLocalHistoryShowsTheServersHistory() throws Exception {
		// The level is committed synchronously so it is already written when the menu activity
		// reads the preference file.
		app.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, 0).edit().putInt(FenvavelAndroid.APP_LEVEL, 5).commit();
		DataBaseHelper db = ((GlobalState) app).getDbHelper();
		// One hour in milliseconds (3,600,000), used to space the site start and the history
		// records.
		long hour = 3600000L;
		long now = System.currentTimeMillis();
		IVTLocation site = new IVTLocation();
		site.cloudUUID = "site-uuid";
		site.locationName = "Smith Kitchen";
		site.locationType = IVTLocation.LOCATION_TYPE_JOB;
		// The site starts three hours back, which is before both history records at now - 2h.
		site.startTimestamp = now - 3 * hour;
		site.syncTimestamp = now - 3 * hour;
		// The site and both tags exist only locally, with no location history, so the report must
		// fetch history from the server.
		db.dataSourceLocation.insert(site);
		db.tagsd.insertTag(new IVTag(-1, "E200 3412 DC03 0118 1234 5601", "Dehumidifier", "tag-a", now));
		db.tagsd.insertTag(new IVTag(-1, "E200 3412 DC03 0118 1234 5602", "Air Mover", "tag-b", now));
		// both tags went to the site; the dehumidifier came back to the warehouse an hour later,
		// a record that the server lists first
		StubServer.call("PUT", "http://cloud-sync.example/locationhistory-put?accountId=1005", "["
				+ history("h3", "tag-a", "warehouse-uuid", "Main Warehouse", now - hour) + ","
				+ history("h1", "tag-a", "site-uuid", "Smith Kitchen", now - 2 * hour) + ","
				+ history("h2", "tag-b", "site-uuid", "Smith Kitchen", now - 2 * hour) + "]");

		// Each click only records an Intent; open() then builds the next activity from the Intent
		// that getNextStartedActivity returns.
		Activity menu = Robolectric.buildActivity(FenvavelMenu.class).setup().get();
		menu.findViewById(R.id.reportsButton).performClick();
		Activity reports = open(JobViewMenu.class, shadowOf(menu).getNextStartedActivity());
		reports.findViewById(R.id.dispatchReportsButton).performClick();
		Activity locations = open(ActivityLocationList.class, shadowOf(reports).getNextStartedActivity());
		ExpandableListView list = locations.findViewById(R.id.expandableListViewLocations);
		// Index of the location list group holding job sites; child 0 is the only job site stored
		// here.
		int jobsGroup = 2;
		// The (group, child) pair is packed into a long and then turned into the flat position
		// that performItemClick expects.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(jobsGroup, 0)), 0);
		Activity report = open(ActivityLocationJobReport.class, shadowOf(locations).getNextStartedActivity());

		TextView total = report.findViewById(R.id.textViewTotal);
		// The history arrives in the background, so the test waits until the total is filled in
		// before reading any counts.
		Background.waitUntil("the server's history", () -> total.getText().length() > 0);
		assertEquals("Smith Kitchen", ((TextView) report.findViewById(R.id.textViewJobName)).getText().toString());
		// Of the two tags, tag-a's latest record is at the warehouse and tag-b's is at the site,
		// which gives one green and one red.
		assertEquals("2", total.getText().toString());
		assertEquals("1", ((TextView) report.findViewById(R.id.textViewGreenNum)).getText().toString());
		assertEquals("1", ((TextView) report.findViewById(R.id.textViewRedNum)).getText().toString());
		// the dehumidifier's hour at the site ends at its next record; the air mover's two go on
		double hours = Double.parseDouble(((TextView) report.findViewById(R.id.textViewYellowNum)).getText().toString());
		// Worked numbers: the dehumidifier is at the site from now-2h to now-1h (1 hour) and the
		// air mover from now-2h onward (2 hours), so about 3. The 3.1 bound leaves room for time
		// that passes while the test runs.
		assertTrue("billed " + hours, hours >= 3 && hours < 3.1);
		// a header row, then one row a tag
		assertEquals(3, ((ListView) report.findViewById(R.id.informationList)).getAdapter().getCount());
	}

	/**
	 * Runs the activity through setup() (create, start, resume, visible) with the given Intent and
	 * returns it.
	 */
	private static Activity open(Class<? extends Activity> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Builds one JSON history record. The transferUUID is "t-" plus the record UUID, and the sync
	 * and transfer times are both set to time. Arguments are pasted in without escaping, so they
	 * must not contain quotes.
	 */
	private static String history(String uuid, String tagUUID, String locationUUID, String locationName, long time) {
		return "{\"cloudUUID\":\"" + uuid + "\",\"tagUUID\":\"" + tagUUID + "\",\"locationUUID\":\"" + locationUUID
				+ "\",\"locationName\":\"" + locationName + "\",\"employeeName\":\"Pat\",\"employeeUUID\":\"emp-1\",\"isDeleted\":0"
				+ ",\"syncTimestamp\":" + time + ",\"transferTime\":" + time + ",\"transferUUID\":\"t-" + uuid + "\",\"scanType\":0}";
	}
}
