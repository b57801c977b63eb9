/*
 * Tests the three group setup screens opened from the setup menu: Group Assignment, Group Edit
 * with its add and remove screens, and Group Delete. setUp stores three tags that are in no group,
 * and the tests seed groups through group(). They drive the screens through list clicks, the OK
 * button and the SetupScreens dialog helpers. tagsIn then reads the group members back from the
 * database in the order the query returns them.
 */
package com.fenvavel;

import static com.fenvavel.testing.SetupScreens.dialogText;
import static com.fenvavel.testing.SetupScreens.enterName;
import static com.fenvavel.testing.SetupScreens.openSetup;
import static com.fenvavel.testing.SetupScreens.opened;
import static com.fenvavel.testing.SetupScreens.pick;
import static com.fenvavel.testing.SetupScreens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVGroup;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInGroup;
import com.fenvavel.group.GroupAssign;
import com.fenvavel.group.GroupDelete;
import com.fenvavel.group.GroupEdit;
import com.fenvavel.group.GroupEditAdd;
import com.fenvavel.group.GroupEditDelete;
import com.fenvavel.testing.Background;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupSetupTest {

	/**
	 * OK is the list screens' own button; CONFIRM and CONTENT are the confirm button and message
	 * view of the result dialogs.
	 */
	private static final int OK = R.id.button_box_ok;
	private static final int CONFIRM = cn.pedant.SweetAlert.R.id.confirm_button;
	private static final int CONTENT = cn.pedant.SweetAlert.R.id.content_text;

	private DataBaseHelper db;

	@Before
	public void setUp() {
		db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
		tag("E20000172211010218905459", "Drill 2");
		tag("E20000172211010218905460", "Ladder 7");
		tag("E20000172211010218905461", "Saw 4");
	}

	@Test
	public void groupAssignmentPutsTheCheckedFreeTagsInANewGroup() {
		GroupAssign assign = pick(openSetup(3), "Group Assignment", GroupAssign.class);
		// Back does not close the name dialog
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		enterName("Ladders");
		// The free-tag list lists Drill 2, Ladder 7 and Saw 4 at positions 0 to 2, as the check on
		// the new group shows.
		shadowOf(assign.getListView()).performItemClick(0);
		shadowOf(assign.getListView()).performItemClick(2);
		assign.findViewById(OK).performClick();

		assertEquals("2 tag(s) added into group", dialogText(CONTENT));
		assertEquals(List.of("Drill 2", "Saw 4"), tagsIn("Ladders"));
		press(CONFIRM);
		// Confirming the result dialog closes the screen.
		assertTrue(assign.isFinishing());

		// a name in use or none is refused; grouped tags are not offered again
		GroupAssign again = pick(openSetup(3), "Group Assignment", GroupAssign.class);
		// Each refused name keeps the name dialog open, so the next enterName retries in the same
		// dialog.
		enterName("Ladders");
		assertEquals("Group Name Taken.", dialogText(R.id.message));
		enterName("");
		assertEquals("Please enter a group name.", dialogText(R.id.message));
		enterName("Saws");
		// OK with nothing checked makes no group
		again.findViewById(OK).performClick();
		// Until a tag is checked, no group is created; only Ladder 7 is still free, so the list
		// has one row.
		assertEquals(1, db.groupds.queryForAllGroups().size());
		assertEquals(1, again.getListAdapter().getCount());
		shadowOf(again.getListView()).performItemClick(0);
		again.findViewById(OK).performClick();
		assertEquals(List.of("Ladder 7"), tagsIn("Saws"));
		assertEquals(List.of("Drill 2", "Saw 4"), tagsIn("Ladders"));
	}

	@Test
	public void groupEditRenamesAddsTagsAndRemovesTags() {
		// Ladders holds Drill 2 and Saws is empty, so Ladder 7 and Saw 4 stay free for the add
		// screen.
		IVGroup ladders = group("Ladders", "Drill 2");
		IVGroup saws = group("Saws");
		GroupEdit edit = pick(openSetup(1), "Group Edit", GroupEdit.class);

		// typing narrows the list; the row tapped is the group edited
		edit.getListView().setFilterText("Sa");
		// List filtering runs in the background, so the test waits for the count to change.
		Background.waitUntil("the filtered list", () -> edit.getListAdapter().getCount() == 1);
		shadowOf(edit.getListView()).performItemClick(0);
		enterName("Hand saws");
		assertEquals("Hand saws", db.groupds.queryForGroup(saws.rowId).name);
		edit.getListView().clearTextFilter();
		Background.waitUntil("the whole list", () -> edit.getListAdapter().getCount() == 2);

		// With the filter cleared, position 0 is Ladders, and the name just given to Saws is
		// refused for it.
		shadowOf(edit.getListView()).performItemClick(0);
		enterName("Hand saws");
		assertEquals("Group name taken. Please choose another group name.", dialogText(R.id.message));
		enterName("Tall ladders");
		assertEquals("Tall ladders", db.groupds.queryForGroup(ladders.rowId).name);
		// The visible row is updated as well as the database.
		assertEquals("Tall ladders", ((TextView) edit.getListView().getChildAt(0)).getText().toString());

		shadowOf(edit.getListView()).performItemClick(0);
		// On the group's dialog the neutral button opens the add screen and the cancel button
		// opens the remove screen.
		press(cn.pedant.SweetAlert.R.id.neutral_button);
		GroupEditAdd add = opened(edit, GroupEditAdd.class);
		assertEquals("Add Tags: Tall ladders", add.getTitle().toString());
		// Only the two tags that are in no group are offered; Drill 2 is already in this group.
		assertEquals(2, add.getListAdapter().getCount());
		shadowOf(add.getListView()).performItemClick(0);
		shadowOf(add.getListView()).performItemClick(1);
		add.findViewById(OK).performClick();
		assertEquals("2 tag(s) added into group", dialogText(CONTENT));
		press(CONFIRM);
		assertTrue(add.isFinishing());
		assertEquals(List.of("Drill 2", "Ladder 7", "Saw 4"), tagsIn("Tall ladders"));

		shadowOf(edit.getListView()).performItemClick(0);
		press(cn.pedant.SweetAlert.R.id.cancel_button);
		GroupEditDelete remove = opened(edit, GroupEditDelete.class);
		assertEquals(3, remove.getListAdapter().getCount());
		// Position 1 is Ladder 7, as the remaining members show.
		shadowOf(remove.getListView()).performItemClick(1);
		remove.findViewById(OK).performClick();
		assertEquals("1 tag(s) removed from group", dialogText(CONTENT));
		press(CONFIRM);
		assertTrue(remove.isFinishing());
		assertEquals(List.of("Drill 2", "Saw 4"), tagsIn("Tall ladders"));
	}

	@Test
	public void groupDeleteRemovesTheCheckedGroupsAndFreesTheirTags() {
		group("Ladders", "Ladder 7");
		group("Saws", "Saw 4");
		group("Drills", "Drill 2");
		GroupDelete delete = pick(openSetup(3), "Group Delete", GroupDelete.class);
		// Positions 0 and 2 are Ladders and Drills, since only Saws is left.
		shadowOf(delete.getListView()).performItemClick(0);
		shadowOf(delete.getListView()).performItemClick(2);
		delete.findViewById(OK).performClick();

		assertEquals("2 groups(s) removed", dialogText(CONTENT));
		List<String> left = new ArrayList<>();
		for (IVGroup group : db.groupds.queryForAllGroups()) {
			left.add(group.name);
		}
		assertEquals(List.of("Saws"), left);
		// Deleting the groups frees Ladder 7 and Drill 2, which brings the count of tags in no
		// group to two.
		assertEquals(2, db.tagsd.queryForTagsNotInAnyGroup().size());
		press(CONFIRM);
		assertTrue(delete.isFinishing());
	}

	/**
	 * The cloud UUID is "uuid-" plus the RFID, so each seeded tag gets its own.
	 */
	private void tag(String rfid, String name) {
		db.tagsd.insertTag(new IVTag(-1, rfid, name, "uuid-" + rfid, System.currentTimeMillis()));
	}

	/**
	 * Links each stored tag whose name is in tagNames to the new group; with no names the group
	 * stays empty.
	 */
	private IVGroup group(String name, String... tagNames) {
		IVGroup group = new IVGroup(-1, name);
		group.rowId = db.groupds.insertGroup(group);
		for (IVTag tag : db.tagsd.queryForAllTags()) {
			if (List.of(tagNames).contains(tag.name)) {
				db.tigsd.insertTagInGroup(new IVTagInGroup(tag.rowId, group.rowId));
			}
		}
		return group;
	}

	/**
	 * Gathers the members of every group with that name, and returns an empty list if there is
	 * none.
	 */
	private List<String> tagsIn(String groupName) {
		List<String> names = new ArrayList<>();
		for (IVGroup group : db.groupds.queryForAllGroups()) {
			if (group.name.equals(groupName)) {
				for (IVTag tag : db.tagsd.queryForTagsInGroup(group)) {
					names.add(tag.name);
				}
			}
		}
		return names;
	}
}
