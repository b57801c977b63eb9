/*
 * Robolectric tests of the pickup scan screen for dispatch jobs. setUp stores job "Truck 7"
 * holding Pump and Hose and job "Truck 9" holding Ladder through dispatchJob. openJob taps a job
 * by name in JobPickupDispatchJobList and builds the scan screen it starts. Tests put tags in
 * range with the Reader rule and check list groups, colours and dialogs. They then check the job's
 * end time, each tag-in-job end date, the CSV named in the report intent's "filename" extra, and
 * the started JobReportActivity.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.menu.JobPickupDispatchJobList;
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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class JobPickupDispatchTest {

	/**
	 * Three distinct RFID numbers: the first two belong to Truck 7 and the third to Truck 9.
	 */
	static final String PUMP = "E200 3412 DC03 0118 1234 5601";
	static final String HOSE = "E200 3412 DC03 0118 1234 5602";
	static final String LADDER = "E200 3412 DC03 0118 1234 5603";

	@Rule
	public final Reader reader = new Reader();

	private DataBaseHelper db;
	private IVJob truck7;
	private IVJob truck9;

	@Before
	public void setUp() {
		db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
		// the phone's storage is mounted and the app may write its report files there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// storeTag returns the stored IVTag, whose row id and cloudUUID dispatchJob needs for the
		// tag-in-job rows.
		truck7 = dispatchJob("Truck 7", Reader.storeTag(PUMP, "Pump"), Reader.storeTag(HOSE, "Hose"));
		truck9 = dispatchJob("Truck 9", Reader.storeTag(LADDER, "Ladder"));
		// Called once the jobs are stored, before any test opens a screen.
		reader.choose(2);
	}

	@Test
	public void jobTagsReadEndTheJobWriteTheCsvLogAndOpenTheReport() throws Exception {
		reader.inRange(PUMP, HOSE);
		JobPickupActivity scan = openJob("Truck 7");
		// Both of Truck 7's tags are read, so the screen shows "Scanned: 2 / 2" and Hose's row is
		// coloured rgb(0, 128, 0).
		assertEquals("Scanned: 2 / 2", ((TextView) scan.findViewById(R.id.textViewScanNumber)).getText().toString());
		assertEquals(Color.rgb(0, 128, 0), Reader.colorOf(scan.findViewById(R.id.listView), HOSE));
		// The all-detected dialog appears without the pickup button being pressed.
		assertTrue(Reader.dialogTitle().startsWith("All tags of Truck 7 were detected on "));
		Reader.confirmDialog();

		Intent report = shadowOf(scan).getNextStartedActivity();
		assertEquals(JobReportActivity.class.getName(), report.getComponent().getClassName());
		// The report is opened for Truck 7 by its row id.
		assertEquals(truck7.rowId, report.getLongExtra("_id", -1));
		List<String> csv = Files.readAllLines(Paths.get(report.getStringExtra("filename")));
		assertEquals("\"Description\",\"RFID Number\",\"Start Time\",\"End Time\",\"Bill Hours\",\"Job Name\"", csv.get(0));
		// The file holds the header plus one row per tag, 3 lines in all; row order is not fixed,
		// so HOSE is searched for across both rows.
		assertEquals(3, csv.size());
		assertTrue(csv.get(1) + csv.get(2), (csv.get(1) + csv.get(2)).contains(HOSE) && csv.get(1).contains("Truck 7"));
		// Jobs and their tag-in-job rows were stored with end 0 and start 1000, so these
		// comparisons show that the pickup set the end times.
		assertTrue(db.jobsd.queryForJob(truck7.rowId).jobEndTime > 0);
		for (IVTagInJob tagInJob : db.tijsd.queryForTagsInJob(truck7)) {
			assertTrue(tagInJob.endDate > tagInJob.startDate);
		}
		Robolectric.buildActivity(JobReportActivity.class, report).setup();
	}

	@Test
	public void nothingReadPicksNothingUpAndAnotherDispatchJobsTagIsPickedUpOnYes() throws Exception {
		JobPickupActivity scan = openJob("Truck 7");
		scan.findViewById(R.id.button_pickup).performClick();
		// With nothing read, pressing pickup picks nothing up.
		assertEquals("No tags have been picked up!", Reader.dialogContent());
		Reader.confirmDialog();

		// the other job's tag is read before the last of this job's
		reader.inRange(LADDER, PUMP, HOSE);
		Reader.scanAgain();
		ExpandableListView list = scan.findViewById(R.id.listView);
		// Ladder belongs to Truck 9, so it is listed under that job's name in yellow, and an
		// extra-tags dialog is shown.
		assertEquals("Truck 9", Reader.groupOf(list, LADDER));
		assertEquals(Color.YELLOW, Reader.colorOf(list, LADDER));
		AlertDialog extras = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Extra Tags Detected.", shadowOf(extras).getTitle().toString());
		// Pressing Yes picks up the extra tag: its tag-in-job row gets an end date, Truck 9 gets
		// an end time, and a report is started.
		extras.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work queued by the button before the database is read.
		shadowOf(Looper.getMainLooper()).idle();

		IVTagInJob ladder = db.tijsd.queryForTagsInJob(truck9).get(0);
		assertTrue(ladder.endDate > ladder.startDate);
		assertTrue(db.jobsd.queryForJob(truck9.rowId).jobEndTime > 0);
		assertEquals(JobReportActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickupWithPartOfTheJobAndAnotherJobsTagReadSaysTheJobWasForceEnded() throws Exception {
		// Only PUMP of Truck 7 is read, along with Truck 9's LADDER, so pickup reports that Truck
		// 7 was force ended.
		reader.inRange(LADDER, PUMP);
		JobPickupActivity scan = openJob("Truck 7");
		scan.findViewById(R.id.button_pickup).performClick();
		AlertDialog extras = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Extra Tags Detected.", shadowOf(extras).getTitle().toString());
		assertTrue(shadowOf(extras).getMessage().toString().startsWith("Job: Truck 7 force ended on: "));
	}

	private IVJob dispatchJob(String name, IVTag... tags) {
		// Dispatch job with start 1000 and end 0; its rowId is replaced by the id that insertJob
		// returns, which the tag-in-job rows and asserts use.
		IVJob job = new IVJob(-1, name, 1000L, 0L, IVJob.JOB_TYPE_DISPATCH, UUID.randomUUID().toString(), 1000L);
		job.rowId = db.jobsd.insertJob(job);
		for (IVTag tag : tags) {
			// Each tag-in-job row starts at 1000 with end 0 and carries both the tag's and the
			// job's cloudUUID.
			db.tijsd.insertTagInJob(new IVTagInJob(UUID.randomUUID().toString(), 1000L, tag.rowId, job.rowId, 1000L, 0L, tag.cloudUUID, job.cloudUUID));
		}
		return job;
	}

	/** Taps the job in the dispatch job pickup list and opens the scan screen it starts. */
	private JobPickupActivity openJob(String name) {
		JobPickupDispatchJobList jobs = Robolectric.buildActivity(JobPickupDispatchJobList.class).setup().get();
		ListView list = jobs.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((IVJob) list.getAdapter().getItem(i)).jobName.equals(name)) {
				// Clicks every entry whose jobName matches; if none matches, no activity is
				// started and getNextStartedActivity returns null.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			}
		}
		return Robolectric.buildActivity(JobPickupActivity.class, shadowOf(jobs).getNextStartedActivity()).setup().get();
	}
}
