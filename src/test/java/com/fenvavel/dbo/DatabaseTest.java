/*
 * Checks the SQLite schema through its data-source classes. The first test expects a fresh
 * database to report version 27, both as SQLite's user version and as the single row of the
 * version table. It then reads back by RFID, job name, job and group a tag, job, tag-in-job and
 * group membership written through the helper. The second checks that a location-history row read
 * back is updated and deleted on its own, leaving its sibling as it was. The third builds a
 * version-25 schema in an in-memory database, runs the tag upgrade to 27 in a transaction, and
 * checks TAG's triggers and indexes and that deleting a tag still removes its job rows.
 */
package com.fenvavel.dbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fenvavel.GlobalState;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void freshDatabaseIsVersion27AndKeepsATagInAJob() {
		GlobalState gs = (GlobalState) RuntimeEnvironment.getApplication();
		DataBaseHelper db = gs.getDbHelper();

		// getVersion() reads SQLite's user_version, which the open helper sets; the version table
		// holds the app's own copy.
		assertEquals(27, db.myDatabase.getVersion());
		Cursor version = db.myDatabase.rawQuery("SELECT " + DataBaseHelper.DATABASEVERSION + " FROM " + DataBaseHelper.DATABASEVERSIONTABLE, null);
		assertTrue(version.moveToFirst());
		assertEquals(27, version.getInt(0));
		// The version table must hold exactly one row.
		assertFalse(version.moveToNext());
		version.close();

		// Row ids of -1 mark rows not yet inserted; the ids returned are written back and used as
		// the foreign keys below.
		IVTag tag = new IVTag(-1, "E20000172211010218905459", "Ladder 7", "tag-uuid-1", 1000L);
		tag.rowId = db.tagsd.insertTag(tag);
		IVJob job = new IVJob(-1, "Warehouse A", 0L, 0L, IVJob.JOB_TYPE_FIXED, "job-uuid-1", 1000L);
		job.rowId = db.jobsd.insertJob(job);
		// A tag-in-job row carries both row ids and both cloud UUIDs, so it can be joined locally
		// or matched by UUID.
		db.tijsd.insertTagInJob(new IVTagInJob("tij-uuid-1", 2000L, tag.rowId, job.rowId, 0L, 0L, tag.cloudUUID, job.cloudUUID));

		IVTag readTag = db.tagsd.queryForTagByRFID("E20000172211010218905459");
		assertEquals(tag.rowId, readTag.rowId);
		assertEquals("Ladder 7", readTag.name);
		assertEquals("tag-uuid-1", readTag.cloudUUID);

		IVJob readJob = db.jobsd.queryForJobByName("Warehouse A");
		assertEquals(job.rowId, readJob.rowId);
		assertEquals(IVJob.JOB_TYPE_FIXED, readJob.jobType);
		assertEquals("job-uuid-1", readJob.cloudUUID);

		ArrayList<IVTagInJob> tagsInJob = db.tijsd.queryForTagsInJob(readJob);
		assertEquals(1, tagsInJob.size());
		assertEquals(tag.rowId, tagsInJob.get(0).tagRowId);
		assertEquals(job.rowId, tagsInJob.get(0).jobRowId);
		assertEquals("tag-uuid-1", tagsInJob.get(0).foreignTagUUID);
		assertEquals("job-uuid-1", tagsInJob.get(0).foreignJobUUID);
		assertEquals("tij-uuid-1", tagsInJob.get(0).cloudUUID);

		// by the tag's RFID, through the join with JOB and TAG
		ArrayList<IVTagInJob> byRfid = db.tijsd.queryForTagsInJobByRFID("E20000172211010218905459");
		assertEquals(1, byRfid.size());
		assertEquals("tij-uuid-1", byRfid.get(0).cloudUUID);
		// 2000 is the tag-in-job row's own sync timestamp, not the tag's 1000, so the joined query
		// returns the link row's fields.
		assertEquals(2000L, byRfid.get(0).syncTimestamp);

		// a group's tags
		IVGroup group = new IVGroup(-1, "Ladders");
		group.rowId = db.groupds.insertGroup(group);
		db.tigsd.insertTagInGroup(new IVTagInGroup(tag.rowId, group.rowId));
		// A group-in-job built from the group's row id and name reads its tags through the helper.
		ArrayList<IVTag> inGroup = new IVGroupInJob(group.rowId, "Ladders").getTagsInGroup(db);
		assertEquals(1, inGroup.size());
		assertEquals("Ladder 7", inGroup.get(0).name);
	}

	@Test
	public void aLocationHistoryRowReadBackIsUpdatedAndDeletedInPlace() {
		DataSourceLocationHistory histories = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper().dataSourceLocationHistory;
		for (String uuid : new String[] {"history-1", "history-2"}) {
			IVTLocationHistory history = new IVTLocationHistory();
			history.cloudUUID = uuid;
			history.locationName = "Yard";
			histories.insert(history);
		}

		IVTLocationHistory second = histories.queryByUUID("history-2");
		second.locationName = "Depot";
		// Only the row read back is changed: the other keeps "Yard", so update targets a single
		// row.
		histories.update(second);
		assertEquals(2, histories.queryForAll().size());
		assertEquals("Yard", histories.queryByUUID("history-1").locationName);
		assertEquals("Depot", histories.queryByUUID("history-2").locationName);

		// delete returns the number of rows removed, here 1.
		assertEquals(1, histories.delete(histories.queryByUUID("history-2")));
		assertEquals(1, histories.queryForAll().size());
	}

	@Test
	public void upgradingFromVersion25KeepsTheTagTablesTriggersAndIndexes() {
		// A null path makes an in-memory database that disappears on close.
		SQLiteDatabase old = SQLiteDatabase.create(null);
		DataSourceTag.onCreate(old, 25);
		DataSourceTagInJob.onCreate(old, 25);
		DataSourceDispatch.onCreate(old, 25);
		old.beginTransaction(); // as SQLiteOpenHelper runs an upgrade
		DataSourceTag.onUpgrade(old, 25, 27);
		old.setTransactionSuccessful();
		old.endTransaction();

		// sql IS NOT NULL leaves out the indexes SQLite makes itself for key constraints, whose
		// sql is null, so only declared triggers and indexes count; 5 is the number expected on
		// TAG after the upgrade.
		Cursor onTag = old.rawQuery("SELECT name FROM sqlite_master WHERE tbl_name = 'TAG' AND type IN ('trigger', 'index') AND sql IS NOT NULL", null);
		assertEquals(5, onTag.getCount());
		onTag.close();

		// deleting a tag still removes its job rows
		DataSourceTag tags = new DataSourceTag(old);
		IVTag tag = new IVTag(-1, "E20000172211010218905459", "Ladder 7", "tag-uuid-1", 1000L);
		tag.rowId = tags.insertTag(tag);
		// Job row id 1 has no job row behind it; only the tag-in-job table is checked afterwards.
		new DataSourceTagInJob(old).insertTagInJob(new IVTagInJob("tij-uuid-1", 1000L, tag.rowId, 1L, 0L, 0L, tag.cloudUUID, "job-uuid-1"));
		tags.deleteTag(tag);
		// Zero rows remain, so the delete of a tag still cascades after the upgrade.
		assertEquals(0, DatabaseUtils.queryNumEntries(old, DataSourceTagInJob.TIJTABLE));
		old.close();
	}
}
