/*
 * Checks that a job goes up to the server as soon as it is allocated and again once it is picked
 * up, and that a job queued while the stored password is wrong goes up on a later quick sync. The
 * first test seeds three tags with matching dispatch tags for Site A, signs in, and drives the
 * jobs, allocation and pickup screens. It chooses which tags the reader sees by writing EPCs into
 * the file given to StubServer.start. Every screen is built through home or open, which record its
 * controller so tearDown can close it; rows reads an entity table back from the server.
 */
package com.fenvavel.sync;

import static com.fenvavel.testing.SetupScreens.enterAccount;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvavel.FenvavelAndroid;
import com.fenvavel.GlobalState;
import com.fenvavel.JobAllocationActivity;
import com.fenvavel.JobPickupActivity;
import com.fenvavel.JobSelection;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVDispatchTag;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.menu.JobPickupDispatchJobList;
import com.fenvavel.sync.hybrid.HybridJobSyncer;
import com.fenvavel.testing.Background;
import com.fenvavel.testing.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 32: after an allocation and after a dispatch pickup, that job goes up at once. */
@RunWith(RobolectricTestRunner.class)
public class QuickJobSyncTest {

	/**
	 * Written into the reader file one per line; EPCS[i] is the same tag as RFIDS[i].
	 */
	private static final String[] EPCS = { "E2003412DC03011812345601", "E2003412DC03011812345602", "E2003412DC03011812345603" };
	/** The EPCs as the reader hands them to the screens, and so as the app stores them. */
	private static final String[] RFIDS = { "E200 3412 DC03 0118 1234 5601", "E200 3412 DC03 0118 1234 5602", "E200 3412 DC03 0118 1234 5603" };

	private Application app;
	private StubServer server;
	/**
	 * Rewritten before each scan; its lines are the EPCs the reader returns.
	 */
	private File readerTags;
	/**
	 * Controllers of the screens opened, in opening order, so tearDown can pause, stop and destroy
	 * each one.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		readerTags = File.createTempFile("reader-tags", ".txt");
		server = StubServer.start(readerTags.getPath());
		// Level 4 matches the level4 account signed in by both tests; commit stores it before the
		// home menu is built.
		app.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, 0).edit().putInt(FenvavelAndroid.APP_LEVEL, 4).commit();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		server.stop();
		readerTags.delete();
	}

	@Test
	public void allocatedAndPickedUpJobGoesUpWithItsTags() throws Exception {
		DataBaseHelper db = ((GlobalState) app).getDbHelper();
		long now = System.currentTimeMillis();
		for (int i = 0; i < EPCS.length; i++) {
			IVTag tag = new IVTag(-1, RFIDS[i], "Air Mover " + i, "tag-" + i, now);
			tag.barcode = "AM-" + i;
			db.tagsd.insertTag(tag);
			// All three dispatch tags go to Site A on list-1, which is why the uploaded job is
			// named Site A.
			db.dispatchds.insertDispatchTag(new IVDispatchTag("dispatch-" + i, now, -1, RFIDS[i], "Air Mover " + i, now, 0,
					IVDispatchTag.STATUS_DISPATCHED, "Site A", "list-1"));
		}
		ActivityController<FenvavelMenu> home = home();
		enterAccount(home, "level4@example.com", "level4pass");
		home.get().findViewById(R.id.jobsButton).performClick();
		// Robolectric only records a started intent, so each next screen is built from the intent
		// the previous screen started.
		JobSelection jobs = open(JobSelection.class, shadowOf(home.get()).getNextStartedActivity());

		// allocate: the third tag is scanned back into the warehouse, the other two go to the job
		Files.writeString(readerTags.toPath(), EPCS[2] + "\n");
		jobs.findViewById(R.id.allocateButton).performClick();
		// Picks the first entry of the dialog the allocate button shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		JobAllocationActivity allocation = open(JobAllocationActivity.class, shadowOf(jobs).getNextStartedActivity());
		TextView counts = allocation.findViewById(R.id.textViewScanNumber);
		// Polls until the scan count shows the one tag read as unallocated.
		Background.waitUntil("the scan", () -> counts.getText().toString().endsWith("Unallocated: 1"));
		allocation.findViewById(R.id.button_allocate).performClick();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

		// One job, with two tag-job rows and two tag rows for the two tags that were not scanned
		// back.
		Background.waitUntil("the allocated job on the server", () -> rows("http://cloud-sync.example/jobs").length() == 1
				&& rows("https://rds-api.example/tagjobs").length() == 2 && rows("https://rds-api.example/tags").length() == 2);
		JSONObject job = rows("http://cloud-sync.example/jobs").getJSONObject(0);
		assertEquals("Site A", job.getString("jobName"));
		// Zero end time: after allocation the job is still open.
		assertEquals(0, job.getLong("endTimestamp"));
		assertEquals("AM-0", rows("https://rds-api.example/tags").getJSONObject(0).getString("barcode"));

		// pick up: both tags of the job are read
		Files.writeString(readerTags.toPath(), EPCS[0] + "\n" + EPCS[1] + "\n");
		jobs.findViewById(R.id.pickupButton).performClick();
		JobPickupDispatchJobList list = open(JobPickupDispatchJobList.class, shadowOf(jobs).getNextStartedActivity());
		ListView listView = list.findViewById(android.R.id.list);
		// Taps the first dispatch job in the list; the only dispatch list seeded here is Site A's.
		shadowOf(listView).performItemClick(0);
		open(JobPickupActivity.class, shadowOf(list).getNextStartedActivity());
		Background.waitUntil("the pickup", () -> title(ShadowDialog.getLatestDialog()).startsWith("All tags of Site A"));
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

		// Both tables must have every row ended; ended is true for an empty array, but the earlier
		// wait already saw these rows.
		Background.waitUntil("the picked-up job on the server", () -> ended(rows("http://cloud-sync.example/jobs"), "endTimestamp")
				&& ended(rows("https://rds-api.example/tagjobs"), "tagEnd"));
	}

	@Test
	public void withAWrongStoredPasswordTheJobWaitsInTheQueueForTheNextQuickSync() throws Exception {
		ActivityController<FenvavelMenu> home = home();
		enterAccount(home, "level4@example.com", "wrong");
		DataBaseHelper db = ((GlobalState) app).getDbHelper();
		long now = System.currentTimeMillis();
		// The end time 0L marks the job as open, as after an allocation.
		IVJob job = new IVJob(-1, "Site B", now, 0L, IVJob.JOB_TYPE_DISPATCH, "job-b", now);
		job.rowId = db.jobsd.insertJob(job);
		// where the allocation and pickup screens hand their job over
		HybridJobSyncer syncer = ((GlobalState) app).getHybridJobSyncer();
		syncer.addJobToQueue(job);
		syncer.startSync();
		// The server answered the sign-in with 401, and the next line checks that the job was not
		// sent.
		Background.waitUntil("the refused sign-in", () -> server.readLog().contains("GET /accountManager -> 401"));
		assertEquals(0, rows("http://cloud-sync.example/jobs").length());

		enterAccount(home, "level4@example.com", "level4pass");
		// Each poll starts another sync round, so the queued job goes up on whichever round signs
		// in with the corrected password.
		Background.waitUntil("the queued job on the server", () -> {
			syncer.startSync();
			return rows("http://cloud-sync.example/jobs").length() == 1;
		});
	}

	/** Whether every row has the end time given. */
	private static boolean ended(JSONArray rows, String endKey) {
		for (int i = 0; i < rows.length(); i++) {
			// optLong gives 0 for a missing key, so a row without the end field counts as not
			// ended; an empty array returns true.
			if (rows.optJSONObject(i).optLong(endKey) == 0) {
				return false;
			}
		}
		return true;
	}

	private ActivityController<FenvavelMenu> home() {
		ActivityController<FenvavelMenu> home = Robolectric.buildActivity(FenvavelMenu.class).setup();
		screens.add(home);
		return home;
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the screen through create, start and resume, as when it comes to the front.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	private static JSONArray rows(String entityUrl) {
		try {
			// syncTimestamp=0 and rowOffset=0 fetch every row of the level4 account (1004);
			// checked exceptions become AssertionError so waitUntil lambdas can call this.
			return new JSONArray(StubServer.call("GET", entityUrl + "?accountId=1004&syncTimestamp=0&rowOffset=0", null));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String title(Dialog dialog) {
		// Returns "" when there is no dialog yet or it has no title view, so the pickup wait can
		// poll before the dialog appears.
		TextView title = dialog == null ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
		return title == null ? "" : title.getText().toString();
	}
}
