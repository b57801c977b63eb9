/*
 * Stores named groups in GROUPTABLE, where each name may appear only once, and reads them back as
 * IVGroup objects through parseGroupFromCursor. Besides insert, replace, delete and lookups, it
 * finds the groups linked to a job through its tags by joining the tag-in-job and tag-in-group
 * tables on their column names.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class DataSourceGroup {

	private SQLiteDatabase myDatabase;

	public DataSourceGroup(SQLiteDatabase myDatabase) {
		this.myDatabase = myDatabase;
	}

	public static final String GROUPTABLE = "GROUPTABLE";
	public static final String GROUPNAME = "GROUP_NAME";

	public static final String ID = BaseColumns._ID;

	private static final String createGroupTable = "CREATE TABLE IF NOT EXISTS "
			+ GROUPTABLE
			+ "("
			+ ID
			+ " INTEGER NOT NULL, "
			+ GROUPNAME
			+ " TEXT NOT NULL UNIQUE, PRIMARY KEY (_id)" + ");";

	/**
	 * Throws an SQLException when the name is already taken, because GROUP_NAME is unique.
	 */
	public long insertGroup(IVGroup group) {
		ContentValues values = new ContentValues();

		values.put(GROUPNAME, (group.name));
		return myDatabase.insertOrThrow(GROUPTABLE, null, values);
	}

	/**
	 * With CONFLICT_REPLACE, a row clashing on _id or on the same name is removed before this one
	 * is written, so renaming a group to an existing name drops the other group's row.
	 */
	public long updateGroup(IVGroup group) {
		ContentValues values = new ContentValues();

		values.put(ID, (group.rowId));
		values.put(GROUPNAME, (group.name));
		return myDatabase.insertWithOnConflict(GROUPTABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int deleteGroup(IVGroup group) {

		return myDatabase.delete(GROUPTABLE, ID + " = ?", new String[] { String
				.valueOf(group.rowId), });
	}

	public IVGroup queryForGroup(long rowId) {
		String q = "select * from " + GROUPTABLE + " where " + ID + " = "
				+ rowId;
		Cursor C = myDatabase.rawQuery(q, null);

		IVGroup group = null;
		if (C.moveToFirst()) {
			group = parseGroupFromCursor(C);
		}

		C.close();
		return group;
	}

	public ArrayList<IVGroup> queryForAllGroups() {
		ArrayList<IVGroup> to_return = new ArrayList<IVGroup>();

		String q = "select * from " + GROUPTABLE;
		Cursor C = myDatabase.rawQuery(q, null);
		while (C.moveToNext()) {
			IVGroup group = parseGroupFromCursor(C);
			to_return.add(group);
		}
		C.close();
		return to_return;
	}

	public IVGroup parseGroupFromCursor(Cursor C) {
		long rowId = C.getLong(C.getColumnIndex(ID));
		String name = C.getString(C.getColumnIndex(GROUPNAME));
		return new IVGroup(rowId, name);
	}

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(createGroupTable);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	/**
	 * Works in three steps: it takes the job's tag ids from TAG_IN_JOB, then their group ids from
	 * TAG_IN_GROUP, then the group rows by _id, sorted by name. distinct collapses repeats, so two
	 * tags that both belong to group 7 yield a single row for group 7.
	 */
	public ArrayList<IVGroup> queryForGroupsInJob(IVJob job) {
		ArrayList<IVGroup> to_return = new ArrayList<IVGroup>();
		// groups of the tags still open in the given job
		String q = "select distinct * from (select TIGGROUPID from (select TIJTAGID from "
				+ "TAG_IN_JOB"
				+ " where "
				+ "TIJJOBID"
				+ " = "
				+ job.rowId
				+ " and "
				+ "TIJ_END"
				+ " <= "
				+ "TIJ_START"
				+ " ), "
				+ "TAG_IN_GROUP"
				+ " where "
				+ "TIJTAGID"
				+ " = "
				+ "TIGTAGID"
				+ "), "
				+ DataSourceGroup.GROUPTABLE
				+ " where "
				+ "TIGGROUPID"
				+ " =  "
				+ DataSourceGroup.GROUPTABLE
				+ "."
				+ DataSourceGroup.ID + " order by " + GROUPNAME;
		Cursor C = myDatabase.rawQuery(q, null);
		while (C.moveToNext()) {
			IVGroup group = parseGroupFromCursor(C);
			to_return.add(group);
		}
		C.close();
		return to_return;
	}
}
