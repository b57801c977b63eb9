/*
 * Drives the two scan-based assignment screens of the setup menu under Robolectric, against the
 * application's own database helper. setUp stores two known tags and prepares the Reader rule
 * before each test. Each test then puts tags in range, opens a screen through openFromSetup and
 * checks counts, dialogs and stored rows. The job tests also use nameJob, which fills and confirms
 * the name dialog that follows the connection dialog.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.menu.Setup;
import com.fenvavel.testing.Reader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AssignByScanTest {

	/**
	 * PUMP and HOSE are stored as known tags in setUp; UNKNOWN is never stored, so reading it
	 * exercises the path for a tag the database lacks.
	 */
	static final String PUMP = "E200 3412 DC03 0118 1234 5601";
	static final String HOSE = "E200 3412 DC03 0118 1234 5602";
	static final String UNKNOWN = "E200 3412 DC03 0118 1234 5699";

	@Rule
	public final Reader reader = new Reader();

	private DataBaseHelper db;

	@Before
	public void setUp() {
		// The helper belongs to the Robolectric application, so rows written here are the ones the
		// activities read back.
		db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
		Reader.storeTag(PUMP, "Pump");
		Reader.storeTag(HOSE, "Hose");
		reader.choose(1);
	}

	@Test
	public void jobAssignmentScanMakesAJobOfTheKnownTagsRead() throws Exception {
		// Three tags are in range but only two are stored, so the count of 2 shows that unknown
		// tags are left out of a job scan.
		reader.inRange(PUMP, HOSE, UNKNOWN);
		ActivityCreateJobScan scan = (ActivityCreateJobScan) openFromSetup("Job Assignment Scan");
		assertEquals("Scanned: 2", ((TextView) scan.findViewById(R.id.textViewScanNumber)).getText().toString());
		// The connection dialog is confirmed first; only then is the name dialog the latest dialog
		// that nameJob fills.
		assertEquals("Connection established!", Reader.dialogTitle());
		Reader.confirmDialog();
		nameJob("Site C");

		// The loop below maps the created tag-in-job rows back to RFID numbers, so the set
		// comparison ignores the order the rows come back in.
		scan.findViewById(R.id.buttonCreateJob).performClick();
		assertEquals("2 tag(s) added into job: Site C", Reader.dialogContent());
		IVJob job = db.jobsd.queryForJobByName("Site C");
		assertEquals(IVJob.JOB_TYPE_FIXED, job.jobType);
		Set<String> inJob = new HashSet<String>();
		for (IVTagInJob tagInJob : db.tijsd.queryForTagsInJob(job)) {
			inJob.add(tagInJob.getTagObject(db).rfidNumber);
		}
		assertEquals(Set.of(PUMP, HOSE), inJob);
		// Confirming the result dialog is what closes the scan screen.
		Reader.confirmDialog();
		assertTrue(scan.isFinishing());
	}

	@Test
	public void jobNameMustBeGivenAndFreeAndAJobNeedsATagRead() throws Exception {
		// A job named Site A is inserted so the name check has a taken name to reject.
		db.jobsd.insertJob(new IVJob(-1, "Site A", 1000L, 0L, IVJob.JOB_TYPE_FIXED, UUID.randomUUID().toString(), 1000L));
		ActivityCreateJobScan scan = (ActivityCreateJobScan) openFromSetup("Job Assignment Scan");
		Reader.confirmDialog();
		// Three names go through the same dialog in turn: empty, then taken, then free; each
		// rejected name leaves a dialog whose message view holds the reason.
		nameJob("");
		assertEquals("Please enter a job name.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		nameJob("Site A");
		assertEquals("Job name taken.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		nameJob("Site D");

		// No tags were put in range in this test, so creating the job is refused and nothing is
		// written under the accepted name.
		scan.findViewById(R.id.buttonCreateJob).performClick();
		assertEquals("Please scan some tags to add to this job.", Reader.dialogContent());
		assertNull(db.jobsd.queryForJobByName("Site D"));
	}

	@Test
	public void tagAssignmentListsKnownTagsAndStoresEachUnknownOneOnceItsInfoIsSaved() throws Exception {
		// The three unknown numbers differ from UNKNOWN only in their last four digits.
		String[] unknown = { UNKNOWN, UNKNOWN.replace("5699", "5698"), UNKNOWN.replace("5699", "5697") };
		reader.inRange(PUMP, unknown[0], unknown[1], unknown[2]);
		TagAssign scan = (TagAssign) openFromSetup("Tag Assignment");
		// Only the pump is known, so the count starts at 1 while the three unknown tags wait for
		// their info screens.
		assertEquals("Scanned: 1", ((TextView) scan.findViewById(R.id.textViewScanNumber)).getText().toString());

		// the info screen opens for each unknown tag in turn
		for (int i = 0; i < unknown.length; i++) {
			// The info screens come one at a time; each is fetched only after the previous
			// screen's result has been handed back.
			Intent info = shadowOf(scan).getNextStartedActivity();
			assertEquals(ActivityTagEditInfo.class.getName(), info.getComponent().getClassName());
			ActivityTagEditInfo edit = Robolectric.buildActivity(ActivityTagEditInfo.class, info).setup().get();
			assertEquals(unknown[i], ((EditText) edit.findViewById(R.id.editTextTagRfid)).getText().toString());
			((EditText) edit.findViewById(R.id.editTextTagName)).setText("Generator " + i);
			// Saving both stores the tag under its RFID and finishes the info screen with a
			// result.
			shadowOf(edit).clickMenuItem(R.id.buttonUpdate);
			assertTrue(edit.isFinishing());
			assertEquals("Generator " + i, db.tagsd.queryForTagByRFID(unknown[i]).name);

			// The result is delivered by hand, and the toast is checked only afterwards, so it is
			// the scan screen that reports each added tag.
			shadowOf(scan).receiveResult(info, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
			assertEquals("Tag added: Generator " + i, ShadowToast.getTextOfLatestToast());
		}
		// After three saves the count is 1 + 3 = 4, and no further screen is waiting to start.
		assertEquals("Scanned: 4", ((TextView) scan.findViewById(R.id.textViewScanNumber)).getText().toString());
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	/** Types the job name into the name dialog and confirms it. */
	private static void nameJob(String name) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText(name);
		Reader.confirmDialog();
	}

	/** Taps the entry in the setup menu and opens the screen it starts. */
	private static Activity openFromSetup(String entry) throws ClassNotFoundException {
		// Builds a fresh Setup, taps the entry by its label, then builds whatever activity class
		// the started intent names and passes it that intent so its extras arrive; Class.forName
		// throws if the class is absent.
		Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
		Reader.tap(setup.findViewById(R.id.expandableListViewSetup), entry);
		Intent intent = shadowOf(setup).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}
}
