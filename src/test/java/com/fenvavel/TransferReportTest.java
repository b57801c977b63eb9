/*
 * Runs a location transfer end to end and checks the report it leads to. Two locations and three
 * tags are seeded: Drill and Ladder at Van 3, and Pump at Main Yard, backed by a history row from
 * an earlier transfer. The reader reports Drill and Pump in range. The test then goes from the
 * level-5 home menu through Jobs, Transfer and Main Yard to the transfer screen, scans, picks up
 * and confirms. On the report, only Drill is a newly scanned tag. Pump is listed as already there,
 * Ladder (not in range) is absent, and Van 3 shows one tag out and one left.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTLocation;
import com.fenvavel.dbo.IVTLocationHistory;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.menu.ActivityLocationList;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.testing.AppProcess;
import com.fenvavel.testing.Reader;
import com.fenvavel.testing.SetupScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferReportTest {

	/**
	 * RFIDs are written in the spaced groups of four that tags are stored with.
	 */
	static final String DRILL = "E200 3412 DC03 0118 1234 5801";
	static final String LADDER = "E200 3412 DC03 0118 1234 5802";
	static final String PUMP = "E200 3412 DC03 0118 1234 5803";

	@Rule
	public final AppProcess process = new AppProcess();
	@Rule
	public final Reader reader = new Reader();

	@Test
	public void reportListsTheTagsThatTransferMovedAndWhereFrom() throws Exception {
		DataBaseHelper db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
		location(db, "Main Yard", IVTLocation.LOCATION_TYPE_WAREHOUSE, "loc-yard");
		location(db, "Van 3", IVTLocation.LOCATION_TYPE_TRUCK, "loc-van");
		at(db, Reader.storeTag(DRILL, "Drill"), "loc-van");
		at(db, Reader.storeTag(LADDER, "Ladder"), "loc-van");
		// moved to the yard by an earlier transfer
		IVTag pump = at(db, Reader.storeTag(PUMP, "Pump"), "loc-yard");
		// The history row ties Pump to the yard through an earlier transfer UUID, so the report
		// can tell it from tags that this transfer moved.
		IVTLocationHistory earlier = new IVTLocationHistory();
		earlier.cloudUUID = "earlier-pump";
		earlier.tagUUID = pump.cloudUUID;
		earlier.locationUUID = "loc-yard";
		earlier.transferUUID = "earlier";
		db.dataSourceLocationHistory.insert(earlier);
		reader.inRange(DRILL, PUMP);

		// Level 5 is the one whose Jobs button opens the location and job selection screen.
		FenvavelMenu home = reader.choose(5);
		home.findViewById(R.id.jobsButton).performClick();
		ActivityLocationJobSelection locations = SetupScreens.opened(home, ActivityLocationJobSelection.class);
		locations.findViewById(R.id.transferButton).performClick();
		ActivityLocationList list = SetupScreens.opened(locations, ActivityLocationList.class);
		Reader.tap(list.findViewById(R.id.expandableListViewLocations), "Main Yard");
		ActivityLocationTransfer transfer = SetupScreens.opened(list, ActivityLocationTransfer.class);
		// A fresh scan runs once the transfer screen is open, and the main looper is idled so its
		// count is shown.
		Reader.scanAgain();
		shadowOf(Looper.getMainLooper()).idle();
		// Drill counts as scanned: 1, not 2, because Pump is already at Main Yard.
		assertEquals("Main Yard - Tags Scanned: 1", ((TextView) transfer.findViewById(R.id.textViewTransferInfo)).getText().toString());
		transfer.findViewById(R.id.button_pickup).performClick();
		// Confirms the pickup dialog, which starts the report screen.
		Reader.confirmDialog();
		ActivityTransferReport report = SetupScreens.opened(transfer, ActivityTransferReport.class);

		assertEquals("Main Yard", ((TextView) report.findViewById(R.id.textViewJobName)).getText().toString());
		assertEquals("1", ((TextView) report.findViewById(R.id.textViewTotal)).getText().toString());
		ExpandableListView tags = report.findViewById(R.id.informationList);
		assertEquals("Tags scanned at location", Reader.groupOf(tags, "Drill"));
		assertEquals("Tags already at location", Reader.groupOf(tags, "Pump"));
		assertNull(Reader.groupOf(tags, "Ladder"));
		ExpandableListView from = report.findViewById(R.id.expandableListViewJobTransfer);
		// Drill is the one tag that left Van 3, and Ladder is the one still there.
		assertEquals("Van 3 - Out: 1 - Tags Left: 1", Reader.groupOf(from, "Drill"));
	}

	private static void location(DataBaseHelper db, String name, int type, String uuid) {
		IVTLocation location = new IVTLocation();
		location.locationName = name;
		location.locationType = type;
		location.cloudUUID = uuid;
		db.dataSourceLocation.insert(location);
	}

	/**
	 * Sets the tag's latest location and writes it back, returning the same tag so calls can be
	 * nested around Reader.storeTag.
	 */
	private static IVTag at(DataBaseHelper db, IVTag tag, String locationUUID) {
		tag.latestLocationUUID = locationUUID;
		db.tagsd.updateTag(tag);
		return tag;
	}
}
