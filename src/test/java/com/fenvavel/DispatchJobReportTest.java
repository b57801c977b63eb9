package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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
import com.fenvavel.menu.JobViewDispatchJobList;
import com.fenvavel.menu.JobViewMenu;
import com.fenvavel.testing.AppProcess;
import com.fenvavel.testing.Background;
import com.fenvavel.testing.ReportScreens;
import com.fenvavel.testing.SetupScreens;
import com.fenvavel.testing.StubServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DispatchJobReportTest {

	@Rule
	public final AppProcess process = new AppProcess();

	private static final long HOUR = 3600000L;
	private static final SimpleDateFormat DATE = new SimpleDateFormat("MM-dd-yyyy HH:mm");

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
		long start = System.currentTimeMillis() - 3 * HOUR;
		IVJob job = job("Harbour Hall", start);
		tagInJob(job, "Drill", "E20034120000000000000001", start, start + 90 * 60000L);
		tagInJob(job, "Ladder", "E20034120000000000000002", start, 0);

		JobReportActivity report = openFromReports(0);

		assertEquals("Harbour Hall", text(report, R.id.textViewJobName));
		assertEquals(DATE.format(new Date(start)), text(report, R.id.textViewDate));
		assertEquals("In Progress", text(report, R.id.textViewEndDate));
		assertEquals("2", text(report, R.id.textViewTotal));
		ListView rows = report.findViewById(R.id.informationList);
		assertEquals(3, rows.getAdapter().getCount());
		assertRow(rows, 1, "Drill", DATE.format(new Date(start)), DATE.format(new Date(start + 90 * 60000L)), "1.5");
		// an open row bills up to now
		assertRow(rows, 2, "Ladder", DATE.format(new Date(start)), "In Progress", null);
		double open = Double.parseDouble(text(rows.getAdapter().getView(2, null, rows), R.id.bill_time));
		assertTrue(open >= 3 && open < 3.5);

		// share offers the report file the screen wrote, through the app's file provider
		Background.waitUntil("share enabled", () -> ReportScreens.menuItem(report, R.id.sendReport).isEnabled());
		assertTrue(ReportScreens.tapMenu(report, R.id.sendReport));
		Intent send = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.fenvavel.my.package.name.provider", file.getAuthority());
		String csv = ReportScreens.sharedFile(file, new File(Environment.getExternalStorageDirectory(), "invistagreports"));
		assertTrue(file.getPath().endsWith("Harbour Hall_In_Progress.csv"));
		assertTrue(csv, csv.contains("\"Drill\",\"E20034120000000000000001\",\"" + DATE.format(new Date(start)) + "\""));
		assertTrue(csv, csv.contains("\"Ladder\",\"E20034120000000000000002\""));

		// sync pushes the job to the account's cloud
		StubServer server = StubServer.start();
		String email = System.setProperty(WebAuthProvider.EMAIL_PROPERTY, "level4@example.com");
		try {
			assertTrue(ReportScreens.tapMenu(report, R.id.syncButton));
			ReportScreens.waitForDialog(cn.pedant.SweetAlert.R.id.title_text, "Sync Complete!");
			String jobs = StubServer.call("GET", "http://cloud-sync.example/jobs?accountId=1004&syncTimestamp=0&rowOffset=0", null);
			assertTrue(jobs, jobs.contains(job.cloudUUID));
		} finally {
			restore(email);
			server.stop();
		}
	}

	private JobReportActivity openFromReports(int position) {
		FenvavelMenu home = SetupScreens.openMenu(4);
		home.findViewById(R.id.reportsButton).performClick();
		JobViewMenu reports = SetupScreens.opened(home, JobViewMenu.class);
		reports.findViewById(R.id.dispatchReportsButton).performClick();
		JobViewDispatchJobList list = SetupScreens.opened(reports, JobViewDispatchJobList.class);
		ListView listView = list.getListView();
		View row = listView.getAdapter().getView(position, null, listView);
		listView.performItemClick(row, position, position);
		return SetupScreens.opened(list, JobReportActivity.class);
	}

	private IVJob job(String name, long start) {
		IVJob job = new IVJob(-1, name, start, 0L, IVJob.JOB_TYPE_DISPATCH, name + "-uuid", start);
		job.rowId = db.jobsd.insertJob(job);
		return job;
	}

	private void tagInJob(IVJob job, String name, String rfid, long start, long end) {
		IVTag tag = new IVTag(-1, rfid, name, rfid + "-uuid", start);
		tag.rowId = db.tagsd.insertTag(tag);
		db.tijsd.insertTagInJob(new IVTagInJob(rfid + "-tij", start, tag.rowId, job.rowId, start, end, tag.cloudUUID, job.cloudUUID));
	}

	private static void assertRow(ListView rows, int position, String name, String start, String end, String hours) {
		View row = rows.getAdapter().getView(position, null, rows);
		assertEquals(name, text(row, R.id.des));
		assertEquals(start, text(row, R.id.start_date));
		assertEquals(end, text(row, R.id.end_date));
		if (hours != null) {
			assertEquals(hours, text(row, R.id.bill_time));
		}
	}

	private static void restore(String email) {
		if (email == null) {
			System.clearProperty(WebAuthProvider.EMAIL_PROPERTY);
		} else {
			System.setProperty(WebAuthProvider.EMAIL_PROPERTY, email);
		}
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
