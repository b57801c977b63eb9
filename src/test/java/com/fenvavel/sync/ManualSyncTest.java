/*
 * Exercises the home menu's Sync against a StubServer started for each test. Rows are seeded on
 * the server through each entity's "-put" URL and read back from its plain URL with accountId,
 * syncTimestamp=0 and a rowOffset that pages by 1000. A test signs in by setting the email system
 * property and app level, or poses as another device with newDevice, which gives it fresh sign-in
 * storage, preferences and database file. sync() taps Sync and polls with Background.waitUntil
 * until a new dialog with a final title appears. tearDown puts back the process-wide state these
 * tests change: the server, the email property and the static DB_NAME.
 */
package com.fenvavel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.auth0.android.provider.WebAuthProvider;
import com.fenvavel.FenvavelAndroid;
import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVDispatchTag;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTPreDispatchJob;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.testing.AppProcess;
import com.fenvavel.testing.Background;
import com.fenvavel.testing.StubServer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 30: the two-way cloud sync from the home menu's Sync. */
@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest {

	/**
	 * Read-back URLs; seeding uses the same URL with "-put" appended.
	 */
	private static final String TAGS = "https://rds-api.example/tags";
	private static final String JOBS = "http://cloud-sync.example/jobs";

	@Rule
	public final AppProcess process = new AppProcess();

	private Application app;
	private StubServer server;
	/**
	 * Taken once per test and used as the sync timestamp of every seeded row.
	 */
	private long now;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		server = StubServer.start();
		now = System.currentTimeMillis();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty(WebAuthProvider.EMAIL_PROPERTY);
		// DB_NAME is static, so it is reset to the default name or later tests would open the last
		// test's file.
		DataBaseHelper.DB_NAME = "invisitagcloud.db";
	}

	@Test
	public void eachSyncingLevelBringsServerRowsDownAndSendsLocalRowsUp() throws Exception {
		// Level n signs in to account "100n" (3 gives 1003) with its own database file, so no rows
		// carry over between passes.
		for (int level = 3; level <= 5; level++) {
			String account = "100" + level;
			DataBaseHelper db = newDevice("level" + level + "@example.com", level, "level" + level + ".db");
			put("https://rds-api.example/tags-put", account, "{\"cloudUUID\":\"server-tag\",\"name\":\"Server Drill\",\"rfid\":\"E200 0000 0000 0000 0000 0001\",\"syncTimestamp\":" + now + "}");
			put("https://private-api.example/employees-put", account, "{\"cloudUUID\":\"server-employee\",\"name\":\"Sam\",\"companyId\":\"7\",\"pin\":\"1111\",\"barCodeEnabled\":\"1\",\"syncTimestamp\":" + now + "}");
			put("http://cloud-sync.example/jobs-put", account, "{\"cloudUUID\":\"server-job\",\"jobName\":\"Server Job\",\"jobType\":1,\"startTimestamp\":" + now + ",\"syncTimestamp\":" + now + "}");
			put("https://rds-api.example/tagjobs-put", account, "{\"cloudUUID\":\"server-tij\",\"jobUUID\":\"server-job\",\"tagUUID\":\"server-tag\",\"tagStart\":" + now + ",\"syncTimestamp\":" + now + "}");
			put("http://cloud-sync.example/locations-put", account, "{\"cloudUUID\":\"server-location\",\"locationName\":\"Yard\",\"locationType\":0,\"syncTimestamp\":" + now + "}");
			put("https://rds-api.example/predispatchjobs-put", account, "{\"cloudUUID\":\"server-pdj\",\"jobName\":\"PSA 100\",\"integrationId\":\"psa-100\",\"jobNumber\":\"100\",\"jobAddress\":\"1 Main St\",\"syncTimestamp\":" + now + "}");
			// Local rows are prefixed "local" so they can be told from the "server" rows in the
			// checks.
			makeLocalRows(db, "local");

			assertEquals("Sync Complete!", syncFromHomeMenu());

			assertNotNull(db.tagsd.queryForTagByUUID("server-tag"));
			assertEquals("Sam", db.esd.queryForEmployeeByUUID("server-employee").employeeName);
			assertNotNull(db.jobsd.queryForJobByUUID("server-job"));
			assertNotNull(db.tijsd.queryForTagInJobByForeignUUIDs("server-tag", "server-job"));
			assertEquals("Yard", db.dataSourceLocation.queryByUUID("server-location").locationName);
			assertEquals("psa-100", db.pdjsd.queryForJobByUUID("server-pdj").integrationID);
			assertTrue(uuids(TAGS, account).contains("local-tag"));
			assertTrue(uuids("https://private-api.example/employees", account).contains("local-employee"));
			assertTrue(uuids("http://cloud-sync.example/jobs", account).contains("local-job"));
			assertTrue(uuids("https://rds-api.example/tagjobs", account).contains("local-tij"));
			assertTrue(uuids("http://cloud-sync.example/locations", account).contains("local-location"));
			assertTrue(uuids("https://rds-api.example/predispatchjobs", account).contains("local-pdj"));
			// Dispatch tags are read directly; the sent row carries the RFID of the local tag made
			// in makeLocalRows.
			JSONObject dispatched = new JSONArray(StubServer.call("GET", "https://private-api.example/dispatchtags?accountId=" + account
					+ "&syncTimestamp=0&rowOffset=0", null)).getJSONObject(0);
			assertEquals("E200 0000 0000 0000 0000 0002", dispatched.getString("rfid"));
		}
	}

	@Test
	public void secondDeviceSeesTheFirstOnesRowsAndNewerEditsWin() throws Exception {
		signIn(3);
		DataBaseHelper first = ((GlobalState) app).getDbHelper();
		makeLocalRows(first, "first");
		assertEquals("Sync Complete!", syncFromHomeMenu());
		SharedPreferences prefs = prefs();
		// The first device's last sync time and reader id are kept so its settings can be put back
		// when the test switches to it.
		long firstLastSync = prefs.getLong(FenvavelAndroid.LASTSYNC, 0);
		String firstReader = prefs.getString(FenvavelAndroid.READERID, null);

		// The second device signs in at the same level with its own database, and the test expects
		// it to see the first device's rows.
		DataBaseHelper second = newDevice("office3@example.com", 3, "second-device.db");
		assertEquals("Sync Complete!", syncFromHomeMenu());
		IVTag tag = second.tagsd.queryForTagByUUID("first-tag");
		assertNotNull(tag);
		assertNotNull(second.tijsd.queryForTagInJobByForeignUUIDs("first-tag", "first-job"));
		assertNotNull(second.esd.queryForEmployeeByUUID("first-employee"));
		assertNotNull(second.dataSourceLocation.queryByUUID("first-location"));
		assertNotNull(second.pdjsd.queryForJobByUUID("first-pdj"));

		// the second device renames the tag; the first one's next sync takes the newer name
		tag.name = "Drill (blue)";
		// The edit is stamped with the current time, so it is newer than the copy the server
		// holds.
		tag.syncTimestamp = System.currentTimeMillis();
		second.tagsd.updateTag(tag);
		assertEquals("Sync Complete!", syncFromHomeMenu());
		// clear() drops the second device's settings; the first device's level, last sync, tag
		// extra-information marker and reader id are then put back.
		prefs.edit().clear().putInt(FenvavelAndroid.APP_LEVEL, 3).putLong(FenvavelAndroid.LASTSYNC, firstLastSync)
				.putLong("KEY_TAG_EXTRA_INFORMATION", firstLastSync).putString(FenvavelAndroid.READERID, firstReader).commit();
		((GlobalState) app).setDbHelper(first);
		assertEquals("Sync Complete!", syncFromHomeMenu());
		assertEquals("Drill (blue)", first.tagsd.queryForTagByUUID("first-tag").name);
	}

	@Test
	public void failedSyncsKeepLastSyncSoTheNextOneCatchesUp() throws Exception {
		signIn(3);
		// Ten minutes (600000 ms) before now, so rows stamped lastSync + 1 count as changed since
		// the last sync.
		long lastSync = now - 600000;
		prefs().edit().putLong(FenvavelAndroid.LASTSYNC, lastSync).putLong("KEY_TAG_EXTRA_INFORMATION", lastSync).commit();
		DataBaseHelper db = ((GlobalState) app).getDbHelper();
		FenvavelMenu menu = Robolectric.buildActivity(FenvavelMenu.class).setup().get();

		// server down
		server.stop();
		assertEquals("Sync Failed!", sync(menu));
		// A failed sync must leave LASTSYNC as it was.
		assertEquals(lastSync, prefs().getLong(FenvavelAndroid.LASTSYNC, 0));

		// a row the app can't read fails the sync at the tags, before the employees
		server.restart();
		// isDeleted is the string "no" rather than a number, the case the app can't read; both
		// rows are stamped after lastSync.
		put("https://rds-api.example/tags-put", "1003", "{\"cloudUUID\":\"bad-tag\",\"name\":\"Bad\",\"rfid\":\"x\",\"isDeleted\":\"no\",\"syncTimestamp\":" + (lastSync + 1) + "}");
		put("https://private-api.example/employees-put", "1003", "{\"cloudUUID\":\"late-employee\",\"name\":\"Kim\",\"companyId\":\"8\",\"syncTimestamp\":" + (lastSync + 1) + "}");
		assertEquals("Sync Failed!", sync(menu));
		assertEquals(lastSync, prefs().getLong(FenvavelAndroid.LASTSYNC, 0));
		// The employee is not stored, so the failure at the tags stops the sync before employees
		// are taken in.
		assertNull(db.esd.queryForEmployeeByUUID("late-employee"));

		// once the row is mended, the next sync still takes what changed since the last good one
		put("https://rds-api.example/tags-put", "1003", "{\"cloudUUID\":\"bad-tag\",\"name\":\"Bad\",\"rfid\":\"x\",\"isDeleted\":0,\"syncTimestamp\":" + (lastSync + 1) + "}");
		long clicked = System.currentTimeMillis();
		assertEquals("Sync Complete!", sync(menu));
		assertNotNull(db.esd.queryForEmployeeByUUID("late-employee"));
		// Only a successful sync moves LASTSYNC, to no earlier than the click.
		assertTrue(prefs().getLong(FenvavelAndroid.LASTSYNC, 0) >= clicked);
	}

	@Test
	public void pagesOfAThousandRowsGoBothWays() throws Exception {
		signIn(4);
		StringBuilder serverTags = new StringBuilder("[");
		// 2100 server tags fill pages of 1000, 1000 and 100, and 1500 local tags fill 1000 and
		// 500; 2100 + 1500 = 3600 on both sides means no page was dropped either way.
		for (int i = 0; i < 2100; i++) {
			serverTags.append(i == 0 ? "" : ",").append("{\"cloudUUID\":\"server-").append(i).append("\",\"name\":\"S").append(i)
					.append("\",\"rfid\":\"R").append(i).append("\",\"syncTimestamp\":").append(now).append('}');
		}
		StubServer.call("PUT", "https://rds-api.example/tags-put?accountId=1004", serverTags.append(']').toString());
		DataBaseHelper db = ((GlobalState) app).getDbHelper();
		db.beginTransaction();
		for (int i = 0; i < 1500; i++) {
			db.tagsd.insertTag(new IVTag(-1, "L" + i, "L" + i, "local-" + i, now));
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		assertEquals("Sync Complete!", syncFromHomeMenu());
		assertEquals(3600, db.tagsd.queryForAllTags().size());
		assertEquals(3600, uuids(TAGS, "1004").size());
	}

	@Test
	public void jobsWithAClashingNameOrEditedElsewhereMidSyncLoseNoOtherJob() throws Exception {
		signIn(3);
		long lastSync = now - 600000;
		prefs().edit().putLong(FenvavelAndroid.LASTSYNC, lastSync).putLong("KEY_TAG_EXTRA_INFORMATION", lastSync).commit();
		// The server's job-a is older (lastSync - 1) than the local copy (lastSync + 2); server-c
		// shares the name "Site C" with the local job local-c.
		put(JOBS + "-put", "1003", job("job-a", "Site A", lastSync - 1) + "," + job("server-c", "Site C", lastSync + 1));
		// 1000 more server jobs are added, so the jobs download spans more than one page.
		StringBuilder others = new StringBuilder(job("other-0", "Other 0", now));
		for (int i = 1; i < 1000; i++) {
			others.append(',').append(job("other-" + i, "Other " + i, now));
		}
		put(JOBS + "-put", "1003", others.toString());
		DataBaseHelper db = ((GlobalState) app).getDbHelper();
		db.jobsd.insertJob(new IVJob(-1, "Site A", now, 0L, IVJob.JOB_TYPE_FIXED, "job-a", lastSync + 2));
		db.jobsd.insertJob(new IVJob(-1, "Site B", now, 0L, IVJob.JOB_TYPE_FIXED, "job-b", lastSync + 2));
		db.jobsd.insertJob(new IVJob(-1, "Site C", now, 0L, IVJob.JOB_TYPE_FIXED, "local-c", lastSync + 2));

		FenvavelMenu menu = Robolectric.buildActivity(FenvavelMenu.class).setup().get();
		menu.findViewById(R.id.syncButton).performClick();
		// another device edits job A while this one is taking in the server's first page of jobs
		Background.waitUntil("the jobs download", () -> server.readLog().contains("GET /jobs -> "));
		put(JOBS + "-put", "1003", job("job-a", "Site A (moved)", System.currentTimeMillis()));
		Background.waitUntil("the end of the sync", () -> title(ShadowDialog.getLatestDialog()).matches("Sync (Complete|Failed)!"));
		assertEquals("Sync Complete!", title(ShadowDialog.getLatestDialog()));

		// The mid-sync edit reaches this device.
		assertEquals("Site A (moved)", db.jobsd.queryForJobByUUID("job-a").jobName);
		// job-b exists only locally, and the sync must still send it up.
		assertTrue(uuids(JOBS, "1003").contains("job-b"));
		assertEquals("Site C", db.jobsd.queryForJobByUUID("server-c").jobName);
		// The server job keeps "Site C", and the local one with the clashing name is renamed "Site
		// C(1)".
		assertEquals("Site C(1)", db.jobsd.queryForJobByUUID("local-c").jobName);
	}

	private static String job(String uuid, String name, long syncTimestamp) {
		return "{\"cloudUUID\":\"" + uuid + "\",\"jobName\":\"" + name + "\",\"jobType\":1,\"syncTimestamp\":" + syncTimestamp + "}";
	}

	private void signIn(int level) {
		System.setProperty(WebAuthProvider.EMAIL_PROPERTY, "level" + level + "@example.com");
		prefs().edit().putInt(FenvavelAndroid.APP_LEVEL, level).commit();
	}

	/**
	 * Makes one row of each synced entity, all stamped now; the dispatch row reuses the tag's
	 * RFID, and UUIDs are prefixed so each device's rows can be told apart.
	 */
	private void makeLocalRows(DataBaseHelper db, String prefix) {
		IVTag tag = new IVTag(-1, "E200 0000 0000 0000 0000 0002", "Drill", prefix + "-tag", now);
		tag.rowId = db.tagsd.insertTag(tag);
		IVJob job = new IVJob(-1, prefix + " job", now, 0L, IVJob.JOB_TYPE_FIXED, prefix + "-job", now);
		job.rowId = db.jobsd.insertJob(job);
		db.tijsd.insertTagInJob(new IVTagInJob(prefix + "-tij", now, tag.rowId, job.rowId, now, 0L, tag.cloudUUID, job.cloudUUID));
		db.dispatchds.insertDispatchTag(new IVDispatchTag(prefix + "-dispatch", now, -1L, tag.rfidNumber, "Drill", now, 0L,
				IVDispatchTag.STATUS_DISPATCHED, "Truck 2", prefix + "-list"));
		IVTEmployee employee = new IVTEmployee();
		employee.cloudUUID = prefix + "-employee";
		employee.employeeName = "Lee";
		employee.companyID = "9";
		employee.syncTimestamp = now;
		db.esd.insertEmployee(employee);
		IVTLocation location = new IVTLocation();
		location.cloudUUID = prefix + "-location";
		location.locationName = "Truck 2";
		location.locationType = IVTLocation.LOCATION_TYPE_TRUCK;
		location.syncTimestamp = now;
		db.dataSourceLocation.insert(location);
		IVTPreDispatchJob preDispatchJob = new IVTPreDispatchJob();
		preDispatchJob.cloudUUID = prefix + "-pdj";
		preDispatchJob.jobName = "Ad hoc";
		preDispatchJob.integrationID = prefix + "-integration";
		preDispatchJob.syncTimestamp = now;
		db.pdjsd.insertJobOrIgnore(preDispatchJob);
	}

	/** Opens the home menu, taps Sync and returns the title of the dialog the sync ends with. */
	private String syncFromHomeMenu() {
		return sync(Robolectric.buildActivity(FenvavelMenu.class).setup().get());
	}

	private static String sync(FenvavelMenu menu) {
		// The dialog shown before the click is recorded so the wait ignores a final dialog left
		// over from an earlier sync.
		Dialog before = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.syncButton).performClick();
		Background.waitUntil("the end of the sync", () -> ShadowDialog.getLatestDialog() != before
				&& title(ShadowDialog.getLatestDialog()).matches("Sync (Complete|Failed)!|Connection Failed!|App out of date!"));
		return title(ShadowDialog.getLatestDialog());
	}

	private static String title(Dialog dialog) {
		// A missing dialog or title gives "", so the regex checks during the wait never meet a
		// null.
		TextView title = dialog == null ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
		return title == null ? "" : title.getText().toString();
	}

	/** Another device of the account: its own database, settings and sign-in. */
	private DataBaseHelper newDevice(String email, int level, String databaseName) {
		// Clearing the sign-in library's stored credentials makes the next sign-in use the new
		// email.
		app.getSharedPreferences("com.auth0.authentication.storage", 0).edit().clear().commit();
		prefs().edit().clear().putInt(FenvavelAndroid.APP_LEVEL, level).commit();
		System.setProperty(WebAuthProvider.EMAIL_PROPERTY, email);
		// DB_NAME is set before the helper is built, so the new helper opens its own file;
		// setDbHelper makes the app use it.
		DataBaseHelper.DB_NAME = databaseName;
		DataBaseHelper db = new DataBaseHelper(app);
		((GlobalState) app).setDbHelper(db);
		return db;
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, 0);
	}

	private static void put(String url, String account, String row) throws Exception {
		// The row is wrapped in a JSON array, so callers can pass several objects joined by
		// commas.
		StubServer.call("PUT", url + "?accountId=" + account, "[" + row + "]");
	}

	private static Set<String> uuids(String entityUrl, String account) throws Exception {
		Set<String> uuids = new HashSet<>();
		// Reads pages of 1000 from offset 0 until an empty page comes back; the set drops any UUID
		// that appears on two pages.
		for (int offset = 0;; offset += 1000) {
			JSONArray rows = new JSONArray(StubServer.call("GET", entityUrl + "?accountId=" + account + "&syncTimestamp=0&rowOffset=" + offset, null));
			if (rows.length() == 0) {
				return uuids;
			}
			for (int i = 0; i < rows.length(); i++) {
				uuids.add(rows.getJSONObject(i).getString("cloudUUID"));
			}
		}
	}
}
