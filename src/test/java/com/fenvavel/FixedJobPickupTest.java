/*
 * Tests the fixed-job pickup flow under Robolectric. setUp stores tags and two fixed jobs, and
 * each test then opens the job list and taps a job to start the scan screen. Tag reads come from
 * the Reader rule: a chosen reader is fed through inRange and scanAgain, and with no reader chosen
 * the tags come from a StubServer. The tests check the scan count, each row's colour and group,
 * the dialogs the scan raises, and the job instance and tag rows saved in the database.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVJobInstance;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.dbo.IVTagInJobInstance;
import com.fenvavel.menu.JobPickupFixedJobList;
import com.fenvavel.testing.Reader;
import com.fenvavel.testing.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FixedJobPickupTest {

	/**
	 * Compared as exact ints with Reader.colorOf, so they must equal the colours the scan screen
	 * gives a read (GREEN) and an unread (RED) tag of the opened job.
	 */
	static final int GREEN = Color.rgb(0, 128, 0);
	static final int RED = Color.rgb(205, 0, 0);
	/**
	 * PUMP and HOSE belong to Site A and LADDER to Site B; DRILL is stored only by the first test
	 * and is in no job, and UNKNOWN is never stored, so each ends up in a different group.
	 */
	static final String PUMP = "E200 3412 DC03 0118 1234 5601";
	static final String HOSE = "E200 3412 DC03 0118 1234 5602";
	static final String LADDER = "E200 3412 DC03 0118 1234 5603";
	static final String UNKNOWN = "E200 3412 DC03 0118 1234 5699";
	static final String DRILL = "E200 3412 DC03 0118 1234 5604";

	@Rule
	public final Reader reader = new Reader();

	private DataBaseHelper db;
	/**
	 * Kept so the tests can look up the Site A tag-in-job rows by cloud UUID after adding or
	 * removing tags.
	 */
	private IVJob siteA;
	private IVTag hose;
	private IVTag ladder;

	/**
	 * Each test starts with Site A holding Pump and Hose and Site B holding Ladder.
	 */
	@Before
	public void setUp() {
		db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
		siteA = fixedJob("Site A", Reader.storeTag(PUMP, "Pump"), hose = Reader.storeTag(HOSE, "Hose"));
		fixedJob("Site B", ladder = Reader.storeTag(LADDER, "Ladder"));
	}

	@Test
	public void jobTagsTurnGreenOthersGoToTheirGroupAndTheReportOpensWhenAllAreRead() throws Exception {
		// A stored tag that is in no job lands in "Detected Tags - Not in Job", while the
		// never-stored UNKNOWN lands in "Unassigned RFID Tags".
		Reader.storeTag(DRILL, "Drill");
		// A chosen reader keeps this test on the Reader rule's tags; the last test chooses none
		// and gets its tags from the server.
		reader.choose(1);
		reader.inRange(PUMP, LADDER, UNKNOWN, DRILL);
		FixedJobPickupGroupsYellow scan = openJob("Site A").get();
		ExpandableListView list = scan.findViewById(R.id.listView);

		// Only Pump of Site A's two tags is in range, so the count is 1 / 2; Ladder, Unknown and
		// Drill do not add to it.
		assertEquals("Scanned: 1 / 2", text(scan, R.id.textViewScanNumber));
		assertEquals(GREEN, Reader.colorOf(list, PUMP));
		assertEquals(RED, Reader.colorOf(list, HOSE));
		assertEquals("Site B", Reader.groupOf(list, LADDER));
		assertEquals(Color.YELLOW, Reader.colorOf(list, LADDER));
		assertEquals("Unassigned RFID Tags", Reader.groupOf(list, UNKNOWN));
		assertEquals("Detected Tags - Not in Job", Reader.groupOf(list, DRILL));

		// Adding Hose completes the job (2 / 2), and because extras are in range the "Extra Tags
		// Detected." dialog appears.
		reader.inRange(PUMP, HOSE, LADDER, UNKNOWN, DRILL);
		Reader.scanAgain();
		assertEquals("Scanned: 2 / 2", text(scan, R.id.textViewScanNumber));
		AlertDialog extras = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Extra Tags Detected.", shadowOf(extras).getTitle().toString());
		extras.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click so that the report activity has been started before it
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();

		Intent report = shadowOf(scan).getNextStartedActivity();
		assertEquals(FixedJobReportActivity.class.getName(), report.getComponent().getClassName());
		// The report intent names the saved instance by its cloud UUID in FOREIGN_UUID.
		IVJobInstance instance = db.jobisd.queryForJobByUUID(report.getStringExtra("FOREIGN_UUID"));
		assertEquals("Site A", instance.jobName);
		ArrayList<IVTagInJobInstance> rows = db.tijisd.getTagsInJobInstance(instance);
		// the extras of another job and of no job are both saved
		assertEquals(4, rows.size());
		// Four rows are Pump, Hose, Ladder and Drill; every row is detected, and only Ladder and
		// Drill are flagged as extra.
		for (IVTagInJobInstance row : rows) {
			assertTrue(row.tagRFID, row.detected);
			assertEquals(row.tagRFID.equals(LADDER) || row.tagRFID.equals(DRILL), row.isExtraTag);
		}
		// Setting up the report from this intent checks that it opens on the instance just saved.
		Robolectric.buildActivity(FixedJobReportActivity.class, report).setup();
	}

	@Test
	public void longPressWithTheSetupPasswordAddsAnOtherJobsTagAndRemovesAMissingOne() throws Exception {
		reader.choose(1);
		reader.inRange(LADDER);
		FixedJobPickupGroupsYellow scan = openJob("Site A").get();
		ExpandableListView list = scan.findViewById(R.id.listView);

		// The first long press asks for the setup password: "1234" is refused with an error
		// message and "8230" is accepted.
		longPress(list, LADDER);
		typePassword("1234");
		assertEquals("ERROR: Invalid password", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		typePassword("8230");
		confirm("Add: Ladder to this job?");
		// The added Ladder moves into "Ungrouped Tags" and shows green because it is in range.
		assertEquals("Ungrouped Tags", Reader.groupOf(list, LADDER));
		assertEquals(GREEN, Reader.colorOf(list, LADDER));
		IVTagInJob added = db.tijsd.queryForTagInJobByForeignUUIDs(ladder.cloudUUID, siteA.cloudUUID);
		// An endDate of 0 marks the link as open; the removal below instead sets an endDate later
		// than startDate.
		assertEquals(0, added.endDate);

		// once the password was taken, a long press asks no more; a read while the dialog is open
		// reorders the list, and the tag removed is still the one asked about; removing the last
		// missing tag ends the job
		longPress(list, HOSE);
		// Changing what is in range and scanning while the confirm dialog is open reorders the
		// list before the confirm button is pressed.
		reader.inRange(PUMP, LADDER);
		Reader.scanAgain();
		confirm("Remove: Hose from this job?");
		assertNull(Reader.row(list, HOSE));
		assertEquals(GREEN, Reader.colorOf(list, PUMP));
		IVTagInJob removed = db.tijsd.queryForTagInJobByForeignUUIDs(hose.cloudUUID, siteA.cloudUUID);
		assertTrue(removed.endDate > removed.startDate);
		// With Hose gone, every remaining Site A tag (Pump and Ladder) has been read, so the
		// completion dialog shows.
		assertTrue(Reader.dialogTitle().startsWith("All tags of Site A were detected"));
	}

	@Test
	public void withNoReaderChosenTheTagsComeFromTheWifiReader() throws Exception {
		reader.inRange(PUMP, HOSE);
		// The server serves the Reader rule's tag file, which is how the in-range Pump and Hose
		// reach the screen when no reader is chosen.
		StubServer server = StubServer.start(reader.tagFile());
		ActivityController<FixedJobPickupGroupsYellow> controller = openJob("Site A");
		try {
			FixedJobPickupGroupsYellow scan = controller.get();
			ExpandableListView list = scan.findViewById(R.id.listView);
			// Reads arrive off the main thread, so the test polls up to 100 times at 100 ms (about
			// 10 s), idling the main looper each time so posted updates reach the view.
			for (int i = 0; i < 100 && !text(scan, R.id.textViewScanNumber).equals("Scanned: 2 / 2"); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("Scanned: 2 / 2", text(scan, R.id.textViewScanNumber));
			assertEquals(GREEN, Reader.colorOf(list, HOSE));
			assertTrue(Reader.dialogTitle().startsWith("All tags of Site A were detected"));
		} finally {
			controller.destroy();
			server.stop();
		}
	}

	/**
	 * Inserts a fixed job with a random cloud UUID, then one tag-in-job row per tag that links the
	 * tag and job by both row id and cloud UUID; the -1 row id is replaced by the id the insert
	 * returns.
	 */
	private IVJob fixedJob(String name, IVTag... tags) {
		IVJob job = new IVJob(-1, name, System.currentTimeMillis(), 0L, IVJob.JOB_TYPE_FIXED, UUID.randomUUID().toString(), System.currentTimeMillis());
		job.rowId = db.jobsd.insertJob(job);
		for (IVTag tag : tags) {
			db.tijsd.insertTagInJob(new IVTagInJob(UUID.randomUUID().toString(), 0L, tag.rowId, job.rowId, 1000L, 0L, tag.cloudUUID, job.cloudUUID));
		}
		return job;
	}

	/** Taps the job in the fixed job list and opens the scan screen it starts. */
	private ActivityController<FixedJobPickupGroupsYellow> openJob(String name) {
		// Clicks every row whose job name matches; if none matches, no activity is started and
		// assertNotNull fails.
		JobPickupFixedJobList jobs = Robolectric.buildActivity(JobPickupFixedJobList.class).setup().get();
		ListView list = jobs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((IVJob) list.getAdapter().getItem(i)).jobName.equals(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			}
		}
		Intent intent = shadowOf(jobs).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(FixedJobPickupGroupsYellow.class, intent).setup();
	}

	/**
	 * Finds the tag's group and child position, converts it through a packed position to the flat
	 * list position, and calls the long-click listener directly with a null view; throws if the
	 * tag has no row.
	 */
	private static void longPress(ExpandableListView list, String rfid) {
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
				if (((IVTag) list.getExpandableListAdapter().getChild(g, c)).rfidNumber.equals(rfid)) {
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
					return;
				}
			}
		}
		throw new AssertionError("no row for " + rfid);
	}

	/**
	 * Fills the password field of the newest dialog, presses its confirm button, and idles so the
	 * check has run before the caller looks at the result.
	 */
	private static void typePassword(String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.password_field)).setText(password);
		dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the newest dialog's message before confirming it, so the test fails if the wrong tag
	 * is about to be added or removed.
	 */
	private static void confirm(String content) {
		assertEquals(content, Reader.dialogContent());
		Reader.confirmDialog();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
