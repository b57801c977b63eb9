/*
 * Checks three setup screens reached from the setup menu: tag editing, the rule that a tag needs a
 * name, and importing tags from a CSV file. Each test seeds rows directly through the database
 * helper taken from the application in setUp. It opens a screen with the SetupScreens helpers
 * (openSetup for an app level, pick by menu title, opened for the activity started next), acts on
 * its views, and reads the database back. The Reader rule is told which RFIDs are in range and
 * which level to choose, for the scan at the end of the import test. names() and tapEntry() read
 * and tap list rows by their text.
 */
package com.fenvavel;

import static com.fenvavel.testing.SetupScreens.dialogText;
import static com.fenvavel.testing.SetupScreens.openSetup;
import static com.fenvavel.testing.SetupScreens.opened;
import static com.fenvavel.testing.SetupScreens.pick;
import static com.fenvavel.testing.SetupScreens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.TagType;
import com.fenvavel.objects.SetupMenuGroupItem;
import com.fenvavel.objects.SetupMenuItem;
import com.fenvavel.testing.Reader;
import com.fenvavel.util.Option;
import com.fenvavel.util.SharedPreferencesHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TagSetupTest {

	@Rule
	public final Reader reader = new Reader();

	private GlobalState gs;
	private DataBaseHelper db;

	@Before
	public void setUp() {
		gs = (GlobalState) RuntimeEnvironment.getApplication();
		db = gs.getDbHelper();
	}

	@Test
	public void tagEditStoresNameTypeAndNotesAndTheListShowsTheNewName() throws Exception {
		SharedPreferencesHelper.setAccountTypeGroup("HVAC", gs);
		// The types go in this order; the test expects spinner position 2 to be "Pump", which the
		// stored tag then carries.
		for (String type : new String[] { "Compressor", "Furnace", "Pump" }) {
			TagType tagType = new TagType();
			tagType.typeName = type;
			db.dataSourceTagType.insertTagType(tagType);
		}
		IVTag ladder = tag("E20000172211010218905459", "Ladder 7");
		tag("E20000172211010218905460", "Drill 2");

		TagEdit list = pick(openSetup(3), "Tag Edit", TagEdit.class);
		// The list shows tags in insertion order, name first.
		assertEquals(List.of("Ladder 7", "Drill 2"), names(list));

		shadowOf(list.getListView()).performItemClick(0);
		// The intent is peeked, not consumed, before opened() builds the edit screen, so it can
		// later be handed to receiveResult to route the edit's result back to the list.
		Intent editIntent = shadowOf(list).peekNextStartedActivityForResult().intent;
		ActivityTagEditInfo edit = opened(list, ActivityTagEditInfo.class);
		assertEquals("Ladder 7", ((EditText) edit.findViewById(R.id.editTextTagName)).getText().toString());
		assertEquals(ladder.rfidNumber, ((EditText) edit.findViewById(R.id.editTextTagRfid)).getText().toString());

		((EditText) edit.findViewById(R.id.editTextTagName)).setText("Ladder 8");
		((EditText) edit.findViewById(R.id.editTextTagNotes)).setText("Left rail bent");
		((Spinner) edit.findViewById(R.id.spinnerTypeSelect)).setSelection(2);
		// Idling runs the spinner's selection callbacks before the search text changes.
		shadowOf(Looper.getMainLooper()).idle();
		// a search that matches no type leaves auto fill no type to name the tag after
		((EditText) edit.findViewById(R.id.editTextTypeSearch)).setText("Boiler");
		// The type search filters off the main thread, so this polls up to 100 times, 20 ms apart
		// (about two seconds), idling the looper each time, until the spinner holds no types; if
		// it never empties, the loop just ends and the click still runs.
		for (int i = 0; i < 100 && ((Spinner) edit.findViewById(R.id.spinnerTypeSelect)).getCount() != 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		edit.findViewById(R.id.buttonAutoFill).performClick();
		// With no type left to name it after, auto fill leaves the typed name as it was.
		assertEquals("Ladder 8", ((EditText) edit.findViewById(R.id.editTextTagName)).getText().toString());
		// Update is an options menu item, so it is clicked through the activity's shadow.
		shadowOf(edit).clickMenuItem(R.id.buttonUpdate);

		IVTag stored = db.tagsd.queryForTagByRFID(ladder.rfidNumber);
		assertEquals("Ladder 8", stored.name);
		assertEquals("Pump", stored.equipmentType);
		assertEquals("Left rail bent", stored.equipmentNotes);
		assertTrue(edit.isFinishing());

		ShadowActivity editShadow = shadowOf(edit);
		// The edit screen's result code and intent are fed back to the list, which reloads and
		// shows the new name in place of the old one.
		shadowOf(list).receiveResult(editIntent, editShadow.getResultCode(), editShadow.getResultIntent());
		assertEquals(List.of("Ladder 8", "Drill 2"), names(list));
	}

	@Test
	public void tagEditKeepsATagWithoutNameAndSaysWhy() {
		IVTag ladder = tag("E20000172211010218905459", "Ladder 7");
		TagEdit list = pick(openSetup(1), "Tag Edit", TagEdit.class);
		shadowOf(list.getListView()).performItemClick(0);
		ActivityTagEditInfo edit = opened(list, ActivityTagEditInfo.class);

		((EditText) edit.findViewById(R.id.editTextTagName)).setText("");
		// An empty name is the case the edit screen must refuse.
		shadowOf(edit).clickMenuItem(R.id.buttonUpdate);

		assertEquals("Tag Name Not Entered", dialogText(cn.pedant.SweetAlert.R.id.title_text));
		// The screen stays open and the stored name is unchanged, so nothing was written.
		assertFalse(edit.isFinishing());
		assertEquals("Ladder 7", db.tagsd.queryForTagByRFID(ladder.rfidNumber).name);
	}

	@Test
	public void tagImportMakesTagsOfTheChosenFileOnceForEachRfid() throws Exception {
		// The known tag is stored with its RFID in spaced groups of four, while the file holds
		// RFIDs without spaces; the queries below use the spaced form, so the import stores RFIDs
		// that way and matches them against existing tags.
		IVTag known = tag("E200 0017 2211 0102 1890 5459", "Ladder 7");
		File folder = new File(Environment.getExternalStorageDirectory(), "imports");
		folder.mkdirs();
		Files.write(new File(folder, "tags.csv").toPath(), String.join("\n",
				"Pump 1,E20000172211010218905461",
				"Ladder copy,E20000172211010218905459",
				"no rfid here",
				"",
				"Saw, big,E20000172211010218905462",
				"Pump again,E20000172211010218905461").getBytes(StandardCharsets.UTF_8));

		// the import sits in the tag group, for job and location accounts alike
		for (int level : new int[] { 3, 5 }) {
			// Group 0 of the setup list is the tag group at both level 3 and level 5.
			SetupMenuGroupItem tagGroup = (SetupMenuGroupItem) ((ExpandableListView) openSetup(level)
					.findViewById(R.id.expandableListViewSetup)).getExpandableListAdapter().getGroup(0);
			assertEquals("Setup Tag", tagGroup.menuGroupTitle);
			List<String> titles = new ArrayList<>();
			for (SetupMenuItem item : tagGroup.menuGroupItems) {
				titles.add(item.menuItemTitle);
			}
			assertTrue(titles.contains("Tag Import"));
		}

		TagFileImportActivity browser = pick(openSetup(3), "Tag Import", TagFileImportActivity.class);
		tapEntry(browser, "imports");
		// Tapping a folder entry moves the browser into it and shows its absolute path.
		assertEquals(folder.getAbsolutePath(), ((TextView) browser.findViewById(R.id.textViewCurrentDir)).getText().toString());
		tapEntry(browser, "tags.csv");

		// the dialog shows its message as HTML: the line break reads as a space
		assertEquals("2 tag(s) imported 3 line(s) skipped", dialogText(cn.pedant.SweetAlert.R.id.content_text));
		// stored as the readers report them
		assertEquals("Pump 1", db.tagsd.queryForTagByRFID("E200 0017 2211 0102 1890 5461").name);
		// The name keeps its inner comma, so the RFID is what follows the last comma on the line.
		assertEquals("Saw, big", db.tagsd.queryForTagByRFID("E200 0017 2211 0102 1890 5462").name);
		assertEquals("Ladder 7", db.tagsd.queryForTagByRFID(known.rfidNumber).name);
		// The known tag plus the two new ones make 3, so neither "Ladder copy" nor "Pump again"
		// made a tag, since both reuse an RFID that is already stored.
		assertEquals(3, db.tagsd.queryForAllTags().size());

		press(cn.pedant.SweetAlert.R.id.confirm_button);
		// Confirming the result dialog closes the browser.
		assertTrue(browser.isFinishing());

		// a scan finds the imported tag: Tag Assignment lists it and offers no new tag
		reader.inRange("E20000172211010218905461");
		reader.choose(3);
		TagAssign assign = pick(openSetup(3), "Tag Assignment", TagAssign.class);
		assertEquals("Scanned: 1", ((TextView) assign.findViewById(R.id.textViewScanNumber)).getText().toString());
		// Nothing is started: the scanned RFID is already a stored tag, so no new tag screen
		// opens.
		assertNull(shadowOf(assign).getNextStartedActivity());
	}

	/**
	 * Row id -1 marks a tag not yet stored; the id insertTag returns is written back so callers
	 * can look the tag up, and the cloud UUID is built from the RFID so it is unique per tag.
	 */
	private IVTag tag(String rfid, String name) {
		IVTag tag = new IVTag(-1, rfid, name, "uuid-" + rfid, System.currentTimeMillis());
		tag.rowId = db.tagsd.insertTag(tag);
		return tag;
	}

	/** The names the list's rows show (each row: name, then RFID). */
	private static List<String> names(TagEdit list) {
		// Idling lets the list lay out its rows; only child views that exist are read, so rows the
		// list has not laid out are not counted.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		ListView rows = list.getListView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(((TextView) rows.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().split("\n")[0]);
		}
		return names;
	}

	/**
	 * Finds the first adapter item whose Option name matches and clicks it; fails the test with an
	 * AssertionError when no entry has that name.
	 */
	private static void tapEntry(TagFileImportActivity browser, String name) {
		ListView list = browser.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Option) list.getAdapter().getItem(i)).getName().equals(name)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no entry " + name);
	}
}
