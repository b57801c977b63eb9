/*
 * Checks the dispatch job report screen: its header, one row per tag with billed hours, sharing of
 * the report file and sync, plus the report reached at the end of a pickup. Jobs and tag-in-job
 * rows are written straight to the database through job and tagInJob, with times relative to the
 * current clock. Expected dates are formatted from those same millisecond times with the DATE
 * pattern. setUp grants storage writing and mounts external storage before any screen writes its
 * file. Shared files are read back through ReportScreens, and Background polls for work done off
 * the main thread.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.auth0.android.provider.WebAuthProvider;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInJob;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.menu.JobPickupDispatchJobList;
import com.fenvavel.menu.JobViewDispatchJobList;
import com.fenvavel.menu.JobViewMenu;
import com.fenvavel.testing.AppProcess;
import com.fenvavel.testing.Background;
import com.fenvavel.testing.Reader;
import com.fenvavel.testing.ReportScreens;
import com.fenvavel.testing.SetupScreens;
import com.fenvavel.testing.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DispatchJobReportTest {

	private static final long HOUR = 3600000L;
	/**
	 * Minute precision, so expected dates are formatted from the same milliseconds as the stored
	 * times and compare equal.
	 */
	private static final SimpleDateFormat DATE = new SimpleDateFormat("MM-dd-yyyy HH:mm");

	@Rule
	public final AppProcess process = new AppProcess();
	@Rule
	public final Reader reader = new Reader();

	private Application app;
	private DataBaseHelper db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		db = ((GlobalState) app).getDbHelper();
	}

	@Test
	public void reportListOpensTheJobWithItsTagsSharesTheFileAndSyncs() throws Exception {
		// Starting three hours ago makes the open row bill just over 3 hours.
		long start = System.currentTimeMillis() - 3 * HOUR;
		IVJob job = job("Harbour Hall", start);
		// Drill closes 90 minutes in, so it bills 90 / 60 = 1.5 hours; Ladder passes an end of 0,
		// which the report shows as In Progress.
		tagInJob(job, "Drill", "E20034120000000000000001", start, start + 90 * 60000L);
		tagInJob(job, "Ladder", "E20034120000000000000002", start, 0);

		JobReportActivity report = openFromReports();

		assertEquals("Harbour Hall", text(report, R.id.textViewJobName));
		assertEquals(DATE.format(new Date(start)), text(report, R.id.textViewDate));
		assertEquals("In Progress", text(report, R.id.textViewEndDate));
		assertEquals("2", text(report, R.id.textViewTotal));
		ListView rows = report.findViewById(R.id.informationList);
		// The adapter holds one more row than the job has tags, and the tag rows start at position
		// 1.
		assertEquals(3, rows.getAdapter().getCount());
		assertRow(rows, 1, "Drill", DATE.format(new Date(start)), DATE.format(new Date(start + 90 * 60000L)));
		assertEquals(1.5, hours(rows, 1), 0);
		// an open row bills up to now
		assertRow(rows, 2, "Ladder", DATE.format(new Date(start)), "In Progress");
		// Ladder has no end, so its hours run to the moment the row is drawn: 3 hours plus the
		// time since start was taken, hence the bound below 3.1.
		assertTrue(hours(rows, 2) >= 3 && hours(rows, 2) < 3.1);

		// share offers the report file the screen wrote, through the app's file provider
		Background.waitUntil("share enabled", () -> ReportScreens.menuItem(report, R.id.sendReport).isEnabled());
		assertTrue(ReportScreens.tapMenu(report, R.id.sendReport));
		// The started intent carries the actual send intent in its EXTRA_INTENT extra, as a
		// chooser intent does.
		Intent send = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.fenvavel.my.package.name.provider", file.getAuthority());
		String csv = ReportScreens.sharedFile(file, new File(Environment.getExternalStorageDirectory(), "invistagreports"));
		// The file of an open job is named after the job with In_Progress, and its fields are
		// quoted CSV values.
		assertTrue(file.getPath().endsWith("Harbour Hall_In_Progress.csv"));
		assertTrue(csv, csv.contains("\"Drill\",\"E20034120000000000000001\",\"" + DATE.format(new Date(start)) + "\""));
		assertTrue(csv, csv.contains("\"Ladder\",\"E20034120000000000000002\""));

		// sync pushes the job to the account's cloud
		StubServer server = StubServer.start();
		// The sign-in email is read from a system property; the finally block clears it and stops
		// the stub server even when an assertion fails, so later tests start clean.
		System.setProperty(WebAuthProvider.EMAIL_PROPERTY, "level4@example.com");
		try {
			assertTrue(ReportScreens.tapMenu(report, R.id.syncButton));
			Background.waitUntil("the sync", () -> dialogTitle().equals("Sync Complete!"));
			// The job's cloud UUID, made from its name in job, must appear in the server's job
			// list after the sync.
			String jobs = StubServer.call("GET", "http://cloud-sync.example/jobs?accountId=1004&syncTimestamp=0&rowOffset=0", null);
			assertTrue(jobs, jobs.contains(job.cloudUUID));
		} finally {
			System.clearProperty(WebAuthProvider.EMAIL_PROPERTY);
			server.stop();
		}
	}

	@Test
	public void afterAPickupTheReportShowsTheEndedJobAndSharesThePickupsLog() throws Exception {
		// Two hours back, so the pickup that ends the job makes the row bill between 2 and 2.1
		// hours.
		long start = System.currentTimeMillis() - 2 * HOUR;
		IVJob job = job("Dock Refit", start);
		tagInJob(job, "Drill", "E200 3412 DC03 0118 1234 5901", start, 0);
		reader.inRange("E200 3412 DC03 0118 1234 5901");

		FenvavelMenu home = reader.choose(4);
		home.findViewById(R.id.jobsButton).performClick();
		JobSelection selection = SetupScreens.opened(home, JobSelection.class);
		selection.findViewById(R.id.pickupButton).performClick();
		JobPickupDispatchJobList list = SetupScreens.opened(selection, JobPickupDispatchJobList.class);
		ListView listView = list.getListView();
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		JobPickupActivity pickup = SetupScreens.opened(list, JobPickupActivity.class);
		// The job's only tag is in range; scanning again and confirming leads the pickup screen to
		// open the report.
		Reader.scanAgain();
		Reader.confirmDialog();
		JobReportActivity report = SetupScreens.opened(pickup, JobReportActivity.class);

		// The end time is read back from the stored job, because it is set during the pickup and
		// cannot be known beforehand.
		String end = DATE.format(new Date(db.jobsd.queryForJob(job.rowId).jobEndTime));
		assertEquals(end, text(report, R.id.textViewEndDate));
		ListView rows = report.findViewById(R.id.informationList);
		assertRow(rows, 1, "Drill", DATE.format(new Date(start)), end);
		assertTrue(hours(rows, 1) >= 2 && hours(rows, 1) < 2.1);
		// share offers the log the pickup wrote
		File log = new File(report.getIntent().getStringExtra("filename"));
		Background.waitUntil("share enabled", () -> ReportScreens.menuItem(report, R.id.sendReport).isEnabled());
		ReportScreens.tapMenu(report, R.id.sendReport);
		Uri file = shadowOf(report).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(file.getPath().endsWith("/" + log.getName()));
		assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), ReportScreens.sharedFile(file, log.getParentFile()));
	}

	private JobReportActivity openFromReports() {
		// Each test inserts one job, so row 0 of the report list is expected to be that job; the
		// click is given the view the adapter builds for that row.
		FenvavelMenu home = SetupScreens.openMenu(4);
		home.findViewById(R.id.reportsButton).performClick();
		JobViewMenu reports = SetupScreens.opened(home, JobViewMenu.class);
		reports.findViewById(R.id.dispatchReportsButton).performClick();
		JobViewDispatchJobList list = SetupScreens.opened(reports, JobViewDispatchJobList.class);
		ListView listView = list.getListView();
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		return SetupScreens.opened(list, JobReportActivity.class);
	}

	private IVJob job(String name, long start) {
		// The job is inserted with an end of 0, and the row id from the insert is kept so that
		// tagInJob can link tags to it.
		IVJob job = new IVJob(-1, name, start, 0L, IVJob.JOB_TYPE_DISPATCH, name + "-uuid", start);
		job.rowId = db.jobsd.insertJob(job);
		return job;
	}

	private void tagInJob(IVJob job, String name, String rfid, long start, long end) {
		// The tag's cloud UUID and the tag-in-job id are both made from the RFID, so each tag gets
		// distinct ones.
		IVTag tag = new IVTag(-1, rfid, name, rfid + "-uuid", start);
		tag.rowId = db.tagsd.insertTag(tag);
		// An end of 0 leaves the tag's stay in the job open.
		db.tijsd.insertTagInJob(new IVTagInJob(rfid + "-tij", start, tag.rowId, job.rowId, start, end, tag.cloudUUID, job.cloudUUID));
	}

	private static void assertRow(ListView rows, int position, String name, String start, String end) {
		View row = rows.getAdapter().getView(position, null, rows);
		assertEquals(name, text(row, R.id.des));
		assertEquals(start, text(row, R.id.start_date));
		assertEquals(end, text(row, R.id.end_date));
	}

	/** The billed hours the row shows. */
	private static double hours(ListView rows, int position) {
		// The bill_time text is parsed as a number; text that is not numeric makes parseDouble
		// throw NumberFormatException.
		return Double.parseDouble(text(rows.getAdapter().getView(position, null, rows), R.id.bill_time));
	}

	private static String dialogTitle() {
		// Returns an empty string when no dialog is showing or it has no SweetAlert title, so it
		// can be polled with equals without a null check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
		return title == null ? "" : title.getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
