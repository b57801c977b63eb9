/*
 * Robolectric tests of the setup menu's Job Assignment, Job Edit, Job Delete and Location Add
 * screens. Each test opens the menu at a given level with openSetup and picks a screen by its
 * label with pick. It drives the screen with the SetupScreens helpers and list item clicks, then
 * checks the rows through DataBaseHelper. setUp stores three tags, job stores a fixed job with
 * tag-in-job rows for the given tags, and tagIdsIn reads back the row ids of the tags still in a
 * job, sorted.
 */
package com.fenvavel;

import static com.fenvavel.testing.SetupScreens.dialogText;
import static com.fenvavel.testing.SetupScreens.enterName;
import static com.fenvavel.testing.SetupScreens.openSetup;
import static com.fenvavel.testing.SetupScreens.pick;
import static com.fenvavel.testing.SetupScreens.press;
import static com.fenvavel.testing.SetupScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.menu.Setup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job assignment from the tag list, job edit, job delete and location add, from the setup menu. */
@RunWith(RobolectricTestRunner.class)
public class JobSetupTest {

	/**
	 * OK button of the screens' check lists; CONFIRM is the SweetAlert dialog's confirm button.
	 */
	private static final int OK = R.id.button_box_ok;
	private static final int CONFIRM = cn.pedant.SweetAlert.R.id.confirm_button;

	private DataBaseHelper db;
	private IVTag ladder;
	private IVTag drill;
	private IVTag saw;

	@Before
	public void setUp() {
		db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
		// Names sort as Drill 2, Ladder 7, Saw 4; the Job Edit remove list below relies on that
		// order.
		ladder = tag("E20000172211010218905459", "Ladder 7");
		drill = tag("E20000172211010218905460", "Drill 2");
		saw = tag("E20000172211010218905461", "Saw 4");
	}

	@Test
	public void jobAssignmentMakesAFixedJobOfTheCheckedTags() {
		ActivityJobAssign assign = pick(openSetup(3), "Job Assignment", ActivityJobAssign.class);
		enterName("Warehouse A");
		// OK with no tag checked makes no job, however often pressed
		assign.findViewById(OK).performClick();
		assign.findViewById(OK).performClick();
		// Warehouse A must not exist after the two empty presses.
		assertNull(db.jobsd.queryForJobByName("Warehouse A"));
		// Positions 1 and 2 check drill and saw, as the assertion on tagIdsIn shows; ladder at
		// position 0 stays unchecked.
		shadowOf(assign.getListView()).performItemClick(1);
		shadowOf(assign.getListView()).performItemClick(2);
		assign.findViewById(OK).performClick();

		assertEquals("2 tag(s) added into job: Warehouse A", dialogText(cn.pedant.SweetAlert.R.id.content_text));
		IVJob job = db.jobsd.queryForJobByName("Warehouse A");
		// Jobs created from this screen are stored as JOB_TYPE_FIXED.
		assertEquals(IVJob.JOB_TYPE_FIXED, job.jobType);
		assertEquals(List.of(drill.rowId, saw.rowId), tagIdsIn(job));
		press(CONFIRM);
		// Confirming the success dialog finishes the screen.
		assertTrue(assign.isFinishing());
	}

	@Test
	public void jobAssignmentRefusesANameInUseOrNoName() {
		// Warehouse A already exists and already holds ladder, so its name is refused below.
		job("Warehouse A", ladder);
		ActivityJobAssign assign = pick(openSetup(1), "Job Assignment", ActivityJobAssign.class);

		enterName("Warehouse A");
		assertEquals("Job name taken.", dialogText(R.id.message));
		enterName("");
		// An empty name is refused too, with its own message.
		assertEquals("Please enter a job name.", dialogText(R.id.message));
		enterName("Truck 2");
		shadowOf(assign.getListView()).performItemClick(0);
		assign.findViewById(OK).performClick();

		// Ladder, already in Warehouse A, is added to Truck 2 as well, and Warehouse A still has
		// its one tag.
		assertEquals(1, tagIdsIn(db.jobsd.queryForJobByName("Warehouse A")).size());
		assertEquals(List.of(ladder.rowId), tagIdsIn(db.jobsd.queryForJobByName("Truck 2")));
	}

	@Test
	public void jobEditRenamesAddsATagAndRemovesATag() {
		job("Warehouse A", ladder, drill);
		job("Truck 2");
		JobEdit edit = pick(openSetup(3), "Job Edit", JobEdit.class);
		// Truck 2 is listed at position 0, so Warehouse A is at position 1.
		assertEquals("Truck 2", edit.getListAdapter().getItem(0).toString());

		// rename: a name in use is refused, a new one stored and listed
		shadowOf(edit.getListView()).performItemClick(1);
		enterName("Truck 2");
		assertEquals("Job name taken. Please choose another job name.", dialogText(R.id.message));
		enterName("Warehouse B");
		// The job is loaded under its new name; the same object is used for tagIdsIn in the later
		// steps.
		IVJob job = db.jobsd.queryForJobByName("Warehouse B");
		assertEquals("Warehouse B", ((TextView) edit.getListView().getChildAt(1)).getText().toString());

		// add: the list holds the tags not in the job
		shadowOf(edit.getListView()).performItemClick(1);
		// The neutral button opens the add list, which holds only Saw 4, the one tag not in the
		// job.
		press(cn.pedant.SweetAlert.R.id.neutral_button);
		assertEquals(1, edit.getListAdapter().getCount());
		shadowOf(edit.getListView()).performItemClick(0);
		edit.findViewById(OK).performClick();
		assertEquals("1 tag(s) added into job: Warehouse B", dialogText(cn.pedant.SweetAlert.R.id.content_text));
		press(CONFIRM);
		// The job now holds all three tags.
		assertEquals(List.of(ladder.rowId, drill.rowId, saw.rowId), tagIdsIn(job));

		// remove: the list holds the tags in the job, by name
		shadowOf(edit.getListView()).performItemClick(1);
		// The cancel button opens the remove list of the job's three tags sorted by name, so
		// position 1 is Ladder 7, the one removed.
		press(cn.pedant.SweetAlert.R.id.cancel_button);
		assertEquals(3, edit.getListAdapter().getCount());
		shadowOf(edit.getListView()).performItemClick(1);
		edit.findViewById(OK).performClick();
		assertEquals("1 tag(s) removed from job: Warehouse B", dialogText(cn.pedant.SweetAlert.R.id.content_text));
		press(CONFIRM);
		assertEquals(List.of(drill.rowId, saw.rowId), tagIdsIn(job));
		// After the add and remove steps the screen's title is "Job Edit" again.
		assertEquals("Job Edit", edit.getTitle().toString());
	}

	@Test
	public void jobDeleteRemovesTheCheckedJobsButLevelFourIsSentToTheWebsite() {
		job("Warehouse A", ladder);
		job("Truck 2");
		job("Site C");

		Setup level4 = openSetup(4);
		tap(level4, "Job Delete");
		// At level 4, Job Delete shows this toast and starts no screen.
		assertEquals("Can't delete on app, go to enterprise website to delete.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(level4).getNextStartedActivity());

		JobDelete delete = pick(openSetup(3), "Job Delete", JobDelete.class);
		// In the level 3 list, positions 0 and 2 are Site C and Warehouse A, which are asserted
		// deleted; Truck 2 at position 1 stays.
		shadowOf(delete.getListView()).performItemClick(0);
		shadowOf(delete.getListView()).performItemClick(2);
		delete.findViewById(OK).performClick();

		assertEquals("2 job(s) removed", dialogText(cn.pedant.SweetAlert.R.id.content_text));
		assertNull(db.jobsd.queryForJobByName("Site C"));
		assertNull(db.jobsd.queryForJobByName("Warehouse A"));
		assertEquals("Truck 2", db.jobsd.queryForJobByName("Truck 2").jobName);
		press(CONFIRM);
		assertTrue(delete.isFinishing());
	}

	@Test
	public void locationAddStoresNameNotesAndTypeButNotWithoutAName() {
		ActivityLocationAdd add = pick(openSetup(5), "Location Add", ActivityLocationAdd.class);
		shadowOf(add).clickMenuItem(R.id.buttonAdd);
		// Adding without a name shows this title and leaves the screen open.
		assertEquals("Location Name Not Entered", dialogText(cn.pedant.SweetAlert.R.id.title_text));
		assertFalse(add.isFinishing());

		((EditText) add.findViewById(R.id.editTextLocationName)).setText("Truck 9");
		((EditText) add.findViewById(R.id.editTextLocationNotes)).setText("Night shift");
		((Spinner) add.findViewById(R.id.spinnerTypeSelect)).setSelection(1);
		// Spinner position 1 is stored as locationType 1.
		shadowOf(add).clickMenuItem(R.id.buttonAdd);

		assertEquals("Location Added: Truck 9", ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityLocationAdd.resultLocationAdded, shadowOf(add).getResultCode());
		// The new location's row id comes back in the result intent's "newLocationId" extra.
		IVTLocation location = db.dataSourceLocation.queryById(shadowOf(add).getResultIntent().getLongExtra("newLocationId", -1));
		assertEquals("Truck 9", location.locationName);
		assertEquals("Night shift", location.notes);
		assertEquals(1, location.locationType);
		assertTrue(add.isFinishing());
	}

	private IVTag tag(String rfid, String name) {
		// The cloudUUID is "uuid-" followed by the RFID; rowId takes the id that insertTag
		// returns.
		IVTag tag = new IVTag(-1, rfid, name, "uuid-" + rfid, System.currentTimeMillis());
		tag.rowId = db.tagsd.insertTag(tag);
		return tag;
	}

	private void job(String name, IVTag... tags) {
		// Fixed job with start and end 0 and cloudUUID "uuid-" plus the name.
		IVJob job = new IVJob(-1, name, 0L, 0L, IVJob.JOB_TYPE_FIXED, "uuid-" + name, 1000L);
		job.rowId = db.jobsd.insertJob(job);
		for (IVTag tag : tags) {
			// The tag-in-job UUID joins the job name and the tag row id, so it differs for each
			// job and tag pair.
			db.tijsd.insertTagInJob(new IVTagInJob("tij-" + name + tag.rowId, 1000L, tag.rowId, job.rowId, 0L, 0L, tag.cloudUUID, job.cloudUUID));
		}
	}

	/** The row ids of the tags in the job and not removed from it, in the order added. */
	private List<Long> tagIdsIn(IVJob job) {
		List<Long> ids = new ArrayList<>();
		for (IVTagInJob tij : db.tijsd.queryForAllTagsInJobNotRemoved(job)) {
			ids.add(tij.tagRowId);
		}
		// Sorts by natural order, so the result does not depend on the order the query returns
		// rows in.
		ids.sort(null);
		return ids;
	}
}
