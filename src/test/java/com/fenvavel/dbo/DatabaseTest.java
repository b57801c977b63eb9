package com.fenvavel.dbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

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

		assertEquals(27, db.myDatabase.getVersion());
		Cursor version = db.myDatabase.rawQuery("SELECT " + DataBaseHelper.DATABASEVERSION + " FROM " + DataBaseHelper.DATABASEVERSIONTABLE, null);
		assertTrue(version.moveToFirst());
		assertEquals(27, version.getInt(0));
		assertFalse(version.moveToNext());
		version.close();

		IVTag tag = new IVTag(-1, "E20000172211010218905459", "Ladder 7", "tag-uuid-1", 1000L);
		tag.rowId = db.tagsd.insertTag(tag);
		IVJob job = new IVJob(-1, "Warehouse A", 0L, 0L, IVJob.JOB_TYPE_FIXED, "job-uuid-1", 1000L);
		job.rowId = db.jobsd.insertJob(job);
		db.tijsd.insertTagInJob(new IVTagInJob("tij-uuid-1", 1000L, tag.rowId, job.rowId, 0L, 0L, tag.cloudUUID, job.cloudUUID));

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
	}
}
