/*
 * Robolectric tests of the allocation screen for an order that was already dispatched. setUp
 * stores the order as dispatched and adds three tags to the dispatch list "Truck 7", each linked
 * to the order. Each test opens that list with openList, reads tags through the Reader rule,
 * presses the screen's buttons and confirms its dialogs. It then checks the database: the job
 * built from the tags that were not read, each dispatch tag's status read through statuses, and
 * the order's assignment state.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVDispatchTag;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTPreDispatchJob;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.testing.Reader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class JobAllocationTest {

	/**
	 * The three RFID numbers are used by setUp, by the reads and by the asserted maps, and only
	 * need to differ from one another.
	 */
	static final String PUMP = "E200 3412 DC03 0118 1234 5601";
	static final String HOSE = "E200 3412 DC03 0118 1234 5602";
	static final String LADDER = "E200 3412 DC03 0118 1234 5603";

	/**
	 * Reader rule shared by the tests: inRange and choose are called on this instance, while tag
	 * storage, scans and dialog answers go through its static helpers.
	 */
	@Rule
	public final Reader reader = new Reader();

	private DataBaseHelper db;
	private IVTPreDispatchJob order;

	@Before
	public void setUp() {
		db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
		order = new IVTPreDispatchJob();
		order.jobName = "Order 42";
		order.integrationID = "crm-42";
		order.cloudUUID = UUID.randomUUID().toString();
		// Starts as dispatched; allocating is expected to move it to JOB_STATUS_ASSIGNED, and a
		// return to the warehouse is expected to reset it to 0.
		order.hasJobBeenAssigned = IVTPreDispatchJob.JOB_STATUS_DISPATCHED;
		db.pdjsd.insertJobOrIgnore(order);
		String[][] tags = { { PUMP, "Pump" }, { HOSE, "Hose" }, { LADDER, "Ladder" } };
		for (String[] tag : tags) {
			Reader.storeTag(tag[0], tag[1]);
			// Each tag goes to list "Truck 7" ("list-7") with status 1 and time 1000; the
			// allocation test expects the new job to take the list's name, "Truck 7".
			IVDispatchTag dispatched = new IVDispatchTag(UUID.randomUUID().toString(), 1000L, -1L, tag[0], tag[1], 1000L, 0L, 1, "Truck 7", "list-7");
			// Linking each tag to order.cloudUUID is what the tests rely on when they expect the
			// job's preDispatchJobId to equal it and the order to be reopened on return.
			dispatched.preDispatchJobId = order.cloudUUID;
			db.dispatchds.insertDispatchTag(dispatched);
		}
		reader.choose(2);
	}

	@Test
	public void tagsReadGoBackToTheWarehouseAndTheRestBecomeANewDispatchJob() throws Exception {
		// Only PUMP is read, so it counts as unallocated and HOSE and LADDER as allocated, giving
		// 3 in total, 2 allocated and 1 unallocated.
		reader.inRange(PUMP);
		JobAllocationActivity scan = openList();
		ExpandableListView list = scan.findViewById(R.id.listView);
		assertEquals("Unallocated: 1 items", Reader.groupOf(list, PUMP));
		assertEquals("Allocated: 2 items", Reader.groupOf(list, HOSE));
		assertEquals("Total: 3 / Allocated: 2 / Unallocated: 1", ((TextView) scan.findViewById(R.id.textViewScanNumber)).getText().toString());

		scan.findViewById(R.id.button_allocate).performClick();
		assertEquals("Would you like to allocate these items or add location?", Reader.dialogTitle());
		// Confirming is expected to start JobReportActivity with the new job's row id in the "_id"
		// extra, which the lines below use to load the job.
		Reader.confirmDialog();

		Intent report = shadowOf(scan).getNextStartedActivity();
		assertEquals(JobReportActivity.class.getName(), report.getComponent().getClassName());
		IVJob job = db.jobsd.queryForJob(report.getLongExtra("_id", -1));
		assertEquals("Truck 7", job.jobName);
		assertEquals(IVJob.JOB_TYPE_DISPATCH, job.jobType);
		assertEquals(order.cloudUUID, job.preDispatchJobId);
		Set<String> inJob = new HashSet<String>();
		for (IVTagInJob tagInJob : db.tijsd.queryForTagsInJob(job)) {
			inJob.add(tagInJob.getTagObject(db).rfidNumber);
		}
		assertEquals(Set.of(HOSE, LADDER), inJob);
		// The read tag ends with status 3 and the two unread tags with status 2, as stored in the
		// dispatch tag rows.
		assertEquals(Map.of(PUMP, 3, HOSE, 2, LADDER, 2), statuses());
		assertEquals(IVTPreDispatchJob.JOB_STATUS_ASSIGNED, db.pdjsd.queryForJobByUUID(order.cloudUUID).hasJobBeenAssigned);
		// Builds the report screen from the intent to check that it opens for the new job.
		Robolectric.buildActivity(JobReportActivity.class, report).setup();
	}

	@Test
	public void warehouseButtonReturnsTheWholeListLogsItAndReopensItsPreDispatchJob() throws Exception {
		// a fresh phone: storage mounted, no reports folder yet
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "invistagreports/return_log.txt");
		// The folder does not exist yet, so the test shows that the return creates both the folder
		// and the log file.
		assertFalse(log.getParentFile().exists());
		reader.inRange(PUMP);
		JobAllocationActivity scan = openList();

		scan.findViewById(R.id.button_warehouse).performClick();
		assertEquals("Return to Warehouse?", Reader.dialogTitle());
		Reader.confirmDialog();

		assertTrue(scan.isFinishing());
		assertEquals(JobAllocationActivity.RESULT_FINISHED, shadowOf(scan).getResultCode());
		// After a whole-list return every tag has status 3, whether it was read or not.
		assertEquals(Map.of(PUMP, 3, HOSE, 3, LADDER, 3), statuses());
		assertEquals(0, db.pdjsd.queryForJobByUUID(order.cloudUUID).hasJobBeenAssigned);
		assertTrue(db.dispatchds.getAllOpenDispatchLists().isEmpty());
		// Each returned tag is logged as "name,rfid" followed by CRLF; here the line for Pump is
		// checked.
		assertTrue(Files.readString(log.toPath()).contains("Pump," + PUMP + "\r\n"));
	}

	@Test
	public void allocationIsRefusedForATakenJobNameAndWhenEveryTagWasRead() throws Exception {
		// A dispatch job named "Truck 7" already exists, the same name the allocation would use,
		// so the first Allocate press is refused as a duplicate.
		db.jobsd.insertJob(new IVJob(-1, "Truck 7", 1000L, 0L, IVJob.JOB_TYPE_DISPATCH, UUID.randomUUID().toString(), 1000L));
		JobAllocationActivity scan = openList();
		scan.findViewById(R.id.button_allocate).performClick();
		assertEquals("Duplicate job name found! Please enter a new job name", Reader.dialogContent());

		reader.inRange(PUMP, HOSE, LADDER);
		// Rescans so the screen takes the three new reads; with every tag read, nothing is left to
		// allocate.
		Reader.scanAgain();
		scan.findViewById(R.id.button_allocate).performClick();
		assertEquals("No tags to add to job. Please allocate tags", Reader.dialogContent());
		// Both refusals leave every tag at status 1, as setUp stored it.
		assertEquals(Map.of(PUMP, 1, HOSE, 1, LADDER, 1), statuses());
	}

	/** Picks the list in JobSelection's Allocate dialog and opens the screen it starts. */
	private JobAllocationActivity openList() {
		JobSelection selection = Robolectric.buildActivity(JobSelection.class).setup().get();
		selection.findViewById(R.id.allocateButton).performClick();
		// Item 0 is the only dispatch list stored in setUp; the allocation screen is then built
		// from the intent that JobSelection started.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		return Robolectric.buildActivity(JobAllocationActivity.class, shadowOf(selection).getNextStartedActivity()).setup().get();
	}

	/**
	 * Maps each dispatch tag's RFID number to its status; if two rows shared an RFID, the later
	 * one would overwrite the earlier.
	 */
	private Map<String, Integer> statuses() {
		Map<String, Integer> statuses = new HashMap<String, Integer>();
		for (IVDispatchTag tag : db.dispatchds.getAllDispatchTags()) {
			statuses.put(tag.rfidNumber, tag.status);
		}
		return statuses;
	}
}
