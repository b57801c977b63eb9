/*
 * Robolectric tests of the dispatch scan screen. The screen is opened from JobSelection's Dispatch
 * dialog, either ad hoc through openAdHoc or for a stored pre-dispatch order by clicking its
 * entry. Each test puts tags in range with the Reader rule, types an estimate, presses the
 * Dispatch menu item and answers the dialogs. It then checks the open dispatch lists and their
 * tags in the database, using rfids to turn a list's tags into a set of RFID numbers. setUp stores
 * Pump and Hose as known tags.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVDispatchList;
import com.fenvavel.dbo.IVDispatchTag;
import com.fenvavel.dbo.IVTPreDispatchJob;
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
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class JobDispatchTest {

	/**
	 * Two RFID numbers that only need to differ; both are stored as tags in setUp.
	 */
	static final String PUMP = "E200 3412 DC03 0118 1234 5601";
	static final String HOSE = "E200 3412 DC03 0118 1234 5602";

	@Rule
	public final Reader reader = new Reader();

	private DataBaseHelper db;

	@Before
	public void setUp() {
		db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
		Reader.storeTag(PUMP, "Pump");
		Reader.storeTag(HOSE, "Hose");
		reader.choose(2);
	}

	@Test
	public void adHocListIsStoredWithItsTagsOnceTheCountMeetsTheEstimate() throws Exception {
		// Both tags are read, so the detected count is 2 when the estimate is set below.
		reader.inRange(PUMP, HOSE);
		JobDispatchActivity scan = openAdHoc();
		TextView count = scan.findViewById(R.id.textViewDetectedVsEstimate);

		((EditText) scan.findViewById(R.id.estimate)).setText("3");
		// With 2 read against an estimate of 3, the count shows "2/3" on red, and Dispatch then
		// warns instead of asking for a name.
		assertEquals("2/3", count.getText().toString());
		assertEquals(Color.RED, ((ColorDrawable) count.getBackground()).getColor());
		shadowOf(scan).clickMenuItem(R.id.buttonDispatch);
		assertEquals("Did not find estimated equipment.", Reader.dialogTitle());

		((EditText) scan.findViewById(R.id.estimate)).setText("2");
		// With an estimate of 2 the count meets it, so the background turns green and Dispatch
		// goes on to the name dialog.
		assertEquals(Color.GREEN, ((ColorDrawable) count.getBackground()).getColor());
		shadowOf(scan).clickMenuItem(R.id.buttonDispatch);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("Truck 7");
		// Confirming with "Truck 7" stores the list; the stored name and the message both continue
		// after "Truck 7 ", so the asserts compare with startsWith.
		Reader.confirmDialog();
		assertTrue(Reader.dialogContent().startsWith("Dispatched: 2 tags to list: Truck 7 "));

		ArrayList<IVDispatchList> lists = db.dispatchds.getAllOpenDispatchLists();
		assertEquals(1, lists.size());
		assertTrue(lists.get(0).name.startsWith("Truck 7 "));
		assertEquals(Set.of(PUMP, HOSE), rfids(db.dispatchds.queryForOpenDispatchTagsInList(lists.get(0).id)));
		// The second confirm closes the success dialog, after which the screen is finishing.
		Reader.confirmDialog();
		assertTrue(scan.isFinishing());
	}

	@Test
	public void listForAPreDispatchJobIsNamedAfterItAndMarksItDispatched() throws Exception {
		IVTPreDispatchJob order = new IVTPreDispatchJob();
		order.jobName = "Order 42";
		order.jobAddress = "1 Main St";
		order.integrationID = "crm-42";
		order.cloudUUID = UUID.randomUUID().toString();
		// The order is stored without a dispatched status; dispatching for it is expected to set
		// JOB_STATUS_DISPATCHED.
		db.pdjsd.insertJobOrIgnore(order);
		reader.inRange(PUMP);

		JobSelection selection = Robolectric.buildActivity(JobSelection.class).setup().get();
		selection.findViewById(R.id.dispatchButton).performClick();
		// Item 0 is the one order stored above; choosing it names the list after the order's
		// jobName, "Order 42".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		JobDispatchActivity scan = Robolectric.buildActivity(JobDispatchActivity.class, shadowOf(selection).getNextStartedActivity()).setup().get();
		((EditText) scan.findViewById(R.id.estimate)).setText("1");
		shadowOf(scan).clickMenuItem(R.id.buttonDispatch);

		assertTrue(Reader.dialogContent().startsWith("Dispatched: 1 tags to list: Order 42 "));
		IVDispatchList list = db.dispatchds.getAllOpenDispatchLists().get(0);
		IVDispatchTag pump = db.dispatchds.queryForOpenDispatchTagsInList(list.id).get(0);
		assertEquals(PUMP, pump.rfidNumber);
		// The dispatched tag carries the order's cloudUUID as its preDispatchJobId.
		assertEquals(order.cloudUUID, pump.preDispatchJobId);
		assertEquals(IVTPreDispatchJob.JOB_STATUS_DISPATCHED, db.pdjsd.queryForJobByUUID(order.cloudUUID).hasJobBeenAssigned);
	}

	@Test
	public void nothingReadIsRefusedAndATagAlreadyOutIsSetAsideAndNotDispatchedAgain() throws Exception {
		// HOSE is already an open dispatch tag with status 1 on list "Truck 3", so reading it
		// again counts it as already dispatched.
		db.dispatchds.insertDispatchTag(new IVDispatchTag(UUID.randomUUID().toString(), 0L, -1L, HOSE, "Hose", 1000L, 0L, 1, "Truck 3", "list-3"));
		JobDispatchActivity scan = openAdHoc();

		// Nothing is in range yet, so Dispatch is refused.
		shadowOf(scan).clickMenuItem(R.id.buttonDispatch);
		assertEquals("Scan at least one equipment.", Reader.dialogTitle());

		reader.inRange(PUMP, HOSE);
		Reader.scanAgain();
		// After reading both tags, PUMP is counted as detected (1) and HOSE as already dispatched
		// (1); with no estimate typed, the count shows alone.
		assertEquals("1", ((TextView) scan.findViewById(R.id.textViewDetectedVsEstimate)).getText().toString());
		assertEquals("1", ((TextView) scan.findViewById(R.id.textViewAlreadyDispatchedTags)).getText().toString());
		((EditText) scan.findViewById(R.id.estimate)).setText("1");
		shadowOf(scan).clickMenuItem(R.id.buttonDispatch);
		assertEquals("Dispatched Tags Detected", Reader.dialogTitle());
		// The first confirm sets the already dispatched tag aside; the name dialog follows, and
		// "Truck 8" is given to it.
		Reader.confirmDialog();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("Truck 8");
		Reader.confirmDialog();

		for (IVDispatchList list : db.dispatchds.getAllOpenDispatchLists()) {
			Set<String> expected = list.name.startsWith("Truck 8 ") ? Set.of(PUMP) : Set.of(HOSE);
			assertEquals(list.name, expected, rfids(db.dispatchds.queryForOpenDispatchTagsInList(list.id)));
		}
		// Two open lists remain: "Truck 8" with only PUMP, and "Truck 3" still holding HOSE.
		assertEquals(2, db.dispatchds.getAllOpenDispatchLists().size());
	}

	/** Presses Ad Hoc in JobSelection's Dispatch dialog and opens the screen it starts. */
	private static JobDispatchActivity openAdHoc() {
		JobSelection selection = Robolectric.buildActivity(JobSelection.class).setup().get();
		selection.findViewById(R.id.dispatchButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper tasks so whatever the positive button posted has run before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(JobDispatchActivity.class, shadowOf(selection).getNextStartedActivity()).setup().get();
	}

	/**
	 * Collects the tags' RFID numbers into a set so that comparisons do not depend on query order.
	 */
	private static Set<String> rfids(ArrayList<IVDispatchTag> tags) {
		Set<String> rfids = new HashSet<String>();
		for (IVDispatchTag tag : tags) {
			rfids.add(tag.rfidNumber);
		}
		return rfids;
	}
}
