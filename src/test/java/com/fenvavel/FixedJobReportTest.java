/*
 * Tests the fixed job report screen, opened from the home menu's Reports button and the single job
 * instance listed there. Each test inserts one job instance and its tag-in-instance rows directly
 * into the database. It then checks the header counts and icon, each row's mark and manual-scan
 * icon, and the CSV file shared through the menu's send item. Both the instance and its tags use
 * the fixed time SCAN, so the expected date text is built from SCAN with the same pattern the
 * tests expect the screen to use.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVJob;
import com.fenvavel.dbo.IVJobInstance;
import com.fenvavel.dbo.IVTagInJobInstance;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.menu.JobViewFixedJobList;
import com.fenvavel.testing.AppProcess;
import com.fenvavel.testing.Background;
import com.fenvavel.testing.ReportScreens;
import com.fenvavel.testing.SetupScreens;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FixedJobReportTest {

	private static final long SCAN = 1767225600000L; // 2026-01-01 00:00 UTC
	/**
	 * Formatted in the JVM's default time zone, so it matches only if the screen formats the same
	 * instant with this pattern in that zone.
	 */
	private static final String SCAN_TIME = new SimpleDateFormat("MM-dd-yyyy HH:mm").format(new Date(SCAN));

	@Rule
	public final AppProcess process = new AppProcess();

	private DataBaseHelper db;

	@Before
	public void setUp() {
		db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
		// Granted for every test here; the second test revokes it to show that sharing still works
		// without it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void reportListShowsTheCountsAndMarkedRowsAndSharesTheCsv() throws Exception {
		// Its cloud UUID "site-b" matches the otherJobUUID that tag() puts on extra tags, which is
		// how the CSV can give Crane "Site B" as its job.
		IVJob other = new IVJob(-1, "Site B", SCAN, 0L, IVJob.JOB_TYPE_FIXED, "site-b", SCAN);
		db.jobsd.insertJob(other);
		IVJobInstance scan = instance("Site A", true);
		// Pump and Hose are read and Valve is not; Hose has scanType 2, which is the case that
		// shows the manual-scan icon, and Crane is an extra.
		tag(scan, "Pump", "E200 0001", true, false, 0);
		tag(scan, "Hose", "E200 0002", true, false, 2);
		tag(scan, "Valve", "E200 0003", false, false, 0);
		tag(scan, "Crane", "E200 0004", true, true, 0);

		FixedJobReportActivity report = openFromReports();

		assertEquals("Site A", text(report, R.id.textViewJobName));
		assertEquals(SCAN_TIME, text(report, R.id.textViewDate));
		// The total of 3 and the green and red counts cover only the non-extra rows (2 read, 1 not
		// read); the extra Crane is counted only as yellow.
		assertEquals("3", text(report, R.id.textViewTotal));
		assertEquals("2", text(report, R.id.textViewGreenNum));
		assertEquals("1", text(report, R.id.textViewRedNum));
		assertEquals("1", text(report, R.id.textViewYellowNum));
		// A complete instance gets the headertag icon; the incomplete instance in the next test
		// gets headertagred.
		assertEquals(R.drawable.headertag, drawable(report.findViewById(R.id.imageViewGreenTag)));
		ListView rows = report.findViewById(R.id.informationList);
		// The adapter holds one more entry than there are tags, and the tag rows start at position
		// 1.
		assertEquals(5, rows.getAdapter().getCount());
		assertRow(rows, 1, "Pump", R.drawable.checkiconcopy, false);
		assertRow(rows, 2, "Hose", R.drawable.checkiconcopy, true);
		assertRow(rows, 3, "Valve", R.drawable.xicon, false);
		assertRow(rows, 4, "Crane", R.drawable.triangleiconcopy, false);

		// The share item becomes enabled in the background, so the test waits before tapping it.
		Background.waitUntil("share enabled", () -> ReportScreens.menuItem(report, R.id.sendReport).isEnabled());
		assertTrue(ReportScreens.tapMenu(report, R.id.sendReport));
		// The started activity is a chooser that carries the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.fenvavel.my.package.name.provider", file.getAuthority());
		// Read back through the provider URI from the app's files directory.
		String csv = ReportScreens.sharedFile(file, report.getFilesDir());
		String[] lines = csv.split("\n");
		// One header line plus one line for each of the four tags.
		assertEquals(5, lines.length);
		// The Detected column holds Y for a read tag, N for an unread one and A for an extra tag.
		assertEquals("\"Description\",\"RFID\",\"Scan Time\",\"Detected\",\"Assigned Job Name\",\"Scanned In Job\"", lines[0]);
		assertTrue(csv, csv.contains("\"Pump\",\"E200 0001\",\"" + SCAN_TIME + "\",\"Y\",\"Site A\",\"Site A\""));
		assertTrue(csv, csv.contains("\"Valve\",\"E200 0003\",\"" + SCAN_TIME + "\",\"N\",\"Site A\",\"Site A\""));
		// an extra tag names the job it belongs to
		assertTrue(csv, csv.contains("\"Crane\",\"E200 0004\",\"" + SCAN_TIME + "\",\"A\",\"Site B\",\"Site A\""));
	}

	@Test
	public void anUnfinishedScanShowsRedAndAnExtraTagOfAnUnknownJobStaysWithThisOne() throws Exception {
		// the report is shared from private storage, which needs no storage permission
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// An instance stored as incomplete, with one unread tag and one extra.
		IVJobInstance scan = instance("Site C", false);
		tag(scan, "Valve", "E200 0003", false, false, 0);
		tag(scan, "Crane", "E200 0004", false, true, 0);

		FixedJobReportActivity report = openFromReports();

		assertEquals(R.drawable.headertagred, drawable(report.findViewById(R.id.imageViewGreenTag)));
		assertEquals("1", text(report, R.id.textViewTotal));
		assertEquals("0", text(report, R.id.textViewGreenNum));
		assertEquals("1", text(report, R.id.textViewRedNum));
		assertEquals("1", text(report, R.id.textViewYellowNum));
		Background.waitUntil("share enabled", () -> ReportScreens.menuItem(report, R.id.sendReport).isEnabled());
		ReportScreens.tapMenu(report, R.id.sendReport);
		Uri file = shadowOf(report).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
		String csv = ReportScreens.sharedFile(file, report.getFilesDir());
		// No job has the cloud UUID "site-b" in this test, so the extra tag's assigned job falls
		// back to this scan's job, Site C.
		assertTrue(csv, csv.contains("\"Crane\",\"E200 0004\",\"" + SCAN_TIME + "\",\"A\",\"Site C\",\"Site C\""));
	}

	/**
	 * Expects exactly one instance in the reports list and taps the row at position 0.
	 */
	private FixedJobReportActivity openFromReports() {
		FenvavelMenu menu = SetupScreens.openMenu(3);
		menu.findViewById(R.id.reportsButton).performClick();
		JobViewFixedJobList list = SetupScreens.opened(menu, JobViewFixedJobList.class);
		ListView listView = list.getListView();
		assertEquals(1, listView.getAdapter().getCount());
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		return SetupScreens.opened(list, FixedJobReportActivity.class);
	}

	/**
	 * The instance's cloud UUID is the name plus "-scan" and its job UUID is the name plus "-job";
	 * both times are SCAN.
	 */
	private IVJobInstance instance(String name, boolean complete) {
		IVJobInstance scan = new IVJobInstance(-1, name + "-scan", SCAN, name, SCAN, complete, name + "-job");
		scan.rowId = db.jobisd.insertJobInstance(scan);
		return scan;
	}

	/**
	 * The row's cloud UUID joins the instance UUID and the RFID, so it is unique within one
	 * instance; only an extra tag gets otherJobUUID "site-b", and the others get an empty string.
	 */
	private IVTagInJobInstance tag(IVJobInstance scan, String name, String rfid, boolean detected, boolean extra, int scanType) {
		IVTagInJobInstance tag = new IVTagInJobInstance(scan.cloudUUID + rfid, SCAN, -1, detected, name, rfid, scan.cloudUUID);
		tag.isExtraTag = extra;
		tag.otherJobUUID = extra ? "site-b" : "";
		tag.scanType = scanType;
		db.tijisd.insertTagInJobInstance(tag);
		return tag;
	}

	/** The row shows the tag's name and RFID, its mark, and the manual-scan icon only for a tag marked by hand. */
	private static void assertRow(ListView rows, int position, String name, int mark, boolean manual) {
		View row = rows.getAdapter().getView(position, null, rows);
		assertEquals(name, text(row, R.id.name));
		assertEquals(mark, drawable(row.findViewById(R.id.imageViewScanned)));
		assertEquals(manual ? View.VISIBLE : View.GONE, row.findViewById(R.id.imageViewManualScan).getVisibility());
	}

	/**
	 * Returns the resource id the view's drawable was created from, so icons can be compared by
	 * resource id.
	 */
	private static int drawable(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
