/*
 * Persists job instances in JOB_INSTANCE. Each row holds its name, scan time and completion flag,
 * the FOREIGN_UUID of its job, the employee who worked it, and a clean flag. Write methods copy an
 * IVJobInstance into ContentValues, and every read passes its cursor rows through
 * parseJobInstanceFromCursor. Three create statements and a chain of ALTERs keep the table shape
 * in step with the database version, and the parser needs the version-12 columns.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class DataSourceJobInstance extends SDBSyncableDataSource {
	/**
	 * Caller-owned connection; nothing here opens or closes it.
	 */
	private SQLiteDatabase myDatabase;

	public DataSourceJobInstance(SQLiteDatabase myDatabase) {
		this.myDatabase = myDatabase;
	}

	public static final String JOB_INSTANCE_TABLE = "JOB_INSTANCE";

	public static final String JOB_INSTANCE_NAME = "JOB_NAME";

	public static final String JOB_INSTANCE_TIME = "JOB_SCAN_TIME";

	public static final String JOB_INSTANCE_COMPLETE = "JOB_COMPLETE";

	public static final String JOB_INSTANCE_JOB_UUID = "FOREIGN_JOB_UUID";

	public final static String EMPLOYEE_NAME = "EMPLOYEE_NAME";
	public final static String EMPLOYEE_UUID = "EMPLOYEE_UUID";
	public static final String ID = BaseColumns._ID;

	/**
	 * Layout used below version 9. The job UUID column references JOB's FOREIGN_UUID, a link
	 * SQLite checks only when foreign-key enforcement is on for the connection.
	 */
	private static final String createJobInstanceTable = "CREATE TABLE IF NOT EXISTS "
			+ JOB_INSTANCE_TABLE
			+ "("
			+ ID
			+ " INTEGER NOT NULL, "
			+ JOB_INSTANCE_NAME
			+ " TEXT NOT NULL, "
			+ "DATABASE_TIMESTAMP"
			+ " LONG, "
			+ JOB_INSTANCE_TIME
			+ " LONG, "
			+ JOB_INSTANCE_COMPLETE
			+ " INTEGER, "
			+ "FOREIGN_UUID"
			+ " TEXT NOT NULL UNIQUE, "
			+ JOB_INSTANCE_JOB_UUID
			+ " TEXT CONSTRAINT "
			+ "FK_JOBUUID"
			+ " REFERENCES "
			+ "JOB"
			+ "("
			+ "FOREIGN_UUID"
			+ ")"
			+ ", PRIMARY KEY (_id)" + ");";

	/**
	 * Layout from version 12: the version-9 columns plus IS_CLEAN, an integer flag that defaults
	 * to 0.
	 */
	private static final String createTable12 = "CREATE TABLE IF NOT EXISTS "
			+ JOB_INSTANCE_TABLE
			+ "("
			+ ID
			+ " INTEGER NOT NULL, "
			+ JOB_INSTANCE_NAME
			+ " TEXT NOT NULL, "
			+ "DATABASE_TIMESTAMP"
			+ " LONG, "
			+ JOB_INSTANCE_TIME
			+ " LONG, "
			+ JOB_INSTANCE_COMPLETE
			+ " INTEGER, "
			+ "FOREIGN_UUID"
			+ " TEXT NOT NULL UNIQUE, "
			+ JOB_INSTANCE_JOB_UUID
			+ " TEXT CONSTRAINT "
			+ "FK_JOBUUID"
			+ " REFERENCES "
			+ "JOB"
			+ "("
			+ "FOREIGN_UUID"
			+ ")"
			+ ","
			+ EMPLOYEE_NAME
			+ " TEXT NOT NULL DEFAULT 'N/A',"
			+ EMPLOYEE_UUID
			+ " TEXT NOT NULL DEFAULT '-1',"
			+ "IS_CLEAN"
			+ " INT NOT NULL DEFAULT '0', PRIMARY KEY (_id)" + ");";

	private static final String createJobInstanceTable9 = "CREATE TABLE IF NOT EXISTS "
			+ JOB_INSTANCE_TABLE
			+ "("
			+ ID
			+ " INTEGER NOT NULL, "
			+ JOB_INSTANCE_NAME
			+ " TEXT NOT NULL, "
			+ "DATABASE_TIMESTAMP"
			+ " LONG, "
			+ JOB_INSTANCE_TIME
			+ " LONG, "
			+ JOB_INSTANCE_COMPLETE
			+ " INTEGER, "
			+ "FOREIGN_UUID"
			+ " TEXT NOT NULL UNIQUE, "
			+ JOB_INSTANCE_JOB_UUID
			+ " TEXT CONSTRAINT "
			+ "FK_JOBUUID"
			+ " REFERENCES "
			+ "JOB"
			+ "("
			+ "FOREIGN_UUID"
			+ ")"
			+ ","
			+ EMPLOYEE_NAME
			+ " TEXT NOT NULL DEFAULT 'N/A',"
			+ EMPLOYEE_UUID + " TEXT NOT NULL DEFAULT '-1', PRIMARY KEY (_id)" + ");";

	/**
	 * The added columns are NOT NULL with defaults, which SQLite requires when ALTER TABLE adds a
	 * NOT NULL column, so existing rows get '-1', 'N/A' and 0.
	 */
	public static final String upgradeJobInstanceTableTo9Extra1 = "ALTER TABLE "
			+ JOB_INSTANCE_TABLE
			+ " ADD "
			+ EMPLOYEE_UUID
			+ " TEXT NOT NULL DEFAULT '-1'";

	private static final String upgradeJobInstanceTableTo9 = "ALTER TABLE "
			+ JOB_INSTANCE_TABLE
			+ " ADD "
			+ EMPLOYEE_NAME
			+ " TEXT NOT NULL DEFAULT 'N/A'";

	public static final String upgradeTableTo12 = "ALTER TABLE "
			+ JOB_INSTANCE_TABLE + " ADD " + "IS_CLEAN"
			+ " INT NOT NULL DEFAULT '0'";

	/**
	 * Inserts a new row with an SQLite-chosen _id and returns it. A duplicate cloudUUID or a null
	 * job name raises an SQLException.
	 */
	public long insertJobInstance(IVJobInstance instance) {
		ContentValues values = new ContentValues();

		values.put(JOB_INSTANCE_NAME, (instance.jobName));
		values.put(JOB_INSTANCE_TIME, (instance.jobScanTime));
		values.put(JOB_INSTANCE_COMPLETE, (instance.jobComplete));
		values.put(JOB_INSTANCE_JOB_UUID, (instance.jobRefUUID));
		values.put("FOREIGN_UUID", (instance.cloudUUID));
		values.put("DATABASE_TIMESTAMP", (instance.syncTimestamp));
		values.put(EMPLOYEE_NAME, (instance.employeeName));
		values.put(EMPLOYEE_UUID, (instance.employeeUUID));
		values.put("IS_CLEAN", (instance.isClean));
		return myDatabase.insertOrThrow(JOB_INSTANCE_TABLE, null, values);
	}

	/**
	 * Writes an instance under its rowId: CONFLICT_REPLACE deletes any row clashing on _id or
	 * FOREIGN_UUID, then writes this one, returning its row id or -1.
	 */
	public long updateJob(IVJobInstance instance) {
		ContentValues values = new ContentValues();

		values.put(ID, (instance.rowId));
		values.put(JOB_INSTANCE_NAME, (instance.jobName));
		values.put(JOB_INSTANCE_TIME, (instance.jobScanTime));
		values.put(JOB_INSTANCE_COMPLETE, (instance.jobComplete));
		values.put(JOB_INSTANCE_JOB_UUID, (instance.jobRefUUID));
		values.put("FOREIGN_UUID", (instance.cloudUUID));
		values.put("DATABASE_TIMESTAMP", (instance.syncTimestamp));
		values.put(EMPLOYEE_NAME, (instance.employeeName));
		values.put(EMPLOYEE_UUID, (instance.employeeUUID));
		values.put("IS_CLEAN", (instance.isClean));
		return myDatabase.insertWithOnConflict(JOB_INSTANCE_TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int deleteJobInstance(IVJobInstance instance) {
		return myDatabase.delete(JOB_INSTANCE_TABLE, ID + " = ?", new String[] { String
				.valueOf(instance.rowId), });
	}

	public IVJobInstance queryForJobInstance(long rowId) {
		String q = "select * from " + JOB_INSTANCE_TABLE + " where "
				+ ID + " = " + rowId;
		Cursor C = myDatabase.rawQuery(q, null);
		IVJobInstance j = null;
		if (C.moveToFirst()) {
			j = parseJobInstanceFromCursor(C);
		}

		C.close();
		return j;
	}

	/**
	 * FOREIGN_UUID is unique, so at most one row matches; null comes back when none does.
	 */
	public IVJobInstance queryForJobByUUID(String uuid) {
		String q = "select * from " + JOB_INSTANCE_TABLE + " where "
				+ "FOREIGN_UUID" + " = ?";
		Cursor C = myDatabase.rawQuery(q, new String[] { String.valueOf(uuid) });
		IVJobInstance j = null;
		if (C.moveToFirst()) {
			j = parseJobInstanceFromCursor(C);
		}

		C.close();
		return j;
	}

	public ArrayList<IVJobInstance> queryForAllJobInstances() {
		ArrayList<IVJobInstance> to_return = new ArrayList<IVJobInstance>();

		String q = "select * from " + JOB_INSTANCE_TABLE;
		Cursor C = myDatabase.rawQuery(q, null);
		while (C.moveToNext()) {
			IVJobInstance j = parseJobInstanceFromCursor(C);
			to_return.add(j);
		}
		C.close();
		return to_return;
	}

	/**
	 * The SQL comes from the inherited getUnsyncedObjectSynctimestampQuery, given the flag, the
	 * last sync time and this table's name. Its rows must carry every column the parser reads.
	 */
	public ArrayList<IVJobInstance> queryForJobInstanceNotSynced(
			boolean includeAll, long lastSyncTimestamp) {
		ArrayList<IVJobInstance> to_return = new ArrayList<IVJobInstance>();
		String q = getUnsyncedObjectSynctimestampQuery(includeAll,
				lastSyncTimestamp, JOB_INSTANCE_TABLE);
		Cursor C = myDatabase.rawQuery(q, null);
		while (C.moveToNext()) {
			IVJobInstance j = parseJobInstanceFromCursor(C);
			to_return.add(j);
		}
		C.close();
		return to_return;
	}

	public IVJobInstance parseJobInstanceFromCursor(Cursor C) {
		long rowId = C.getLong(C.getColumnIndex(ID));
		String name = C.getString(C.getColumnIndex(JOB_INSTANCE_NAME));
		long scanTime = C.getLong(C.getColumnIndex(JOB_INSTANCE_TIME));
		// Only a stored 1 reads as complete; 0 or any other value reads as false. IS_CLEAN below
		// is read the same way.
		boolean complete = C.getInt(C.getColumnIndex(JOB_INSTANCE_COMPLETE)) == 1 ? true
				: false;
		String refUUID = C.getString(C
				.getColumnIndex(JOB_INSTANCE_JOB_UUID));
		String cloudUUID = C.getString(C.getColumnIndex("FOREIGN_UUID"));
		long syncTimestamp = C
				.getLong(C.getColumnIndex("DATABASE_TIMESTAMP"));
		// The constructor takes the core columns; the employee fields and the clean flag are then
		// set from their own columns.
		IVJobInstance j = new IVJobInstance(rowId, cloudUUID, syncTimestamp,
				name, scanTime, complete, refUUID);
		String employeeName = C.getString(C.getColumnIndex(EMPLOYEE_NAME));
		j.employeeName = employeeName;
		j.isClean = C.getInt(C
				.getColumnIndex("IS_CLEAN")) == 1;
		j.employeeUUID = C
				.getString(C.getColumnIndex(EMPLOYEE_UUID));

		return j;
	}

	/**
	 * Picks the fresh layout by version: below 9 gets the base table, 9–11 adds employee name and
	 * uuid, and 12 and up adds IS_CLEAN. Version 10, for example, runs createJobInstanceTable9.
	 */
	public static void onCreate(SQLiteDatabase db, int newVersion) {
		if (newVersion < 9) {
			db.execSQL(createJobInstanceTable);
		} else if (newVersion >= 9 && newVersion < 12) {
			db.execSQL(createJobInstanceTable9);
		} else if (newVersion >= 12) {
			db.execSQL(createTable12);
		}
	}

	/**
	 * The steps are cumulative. Below version 5 the table is dropped and rebuilt, losing its rows;
	 * below 9 the employee columns are added, and below 12 IS_CLEAN. From oldVersion 3 all three
	 * steps run and the table ends with the createTable12 columns; from 10 only IS_CLEAN is added.
	 * newVersion is unused.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (oldVersion < 5) {
			db.execSQL("DROP TABLE IF EXISTS " + JOB_INSTANCE_TABLE);
			db.execSQL(createJobInstanceTable);
		}
		if (oldVersion < 9) {
			db.execSQL(upgradeJobInstanceTableTo9);
			db.execSQL(upgradeJobInstanceTableTo9Extra1);
		}
		if (oldVersion < 12) {
			db.execSQL(upgradeTableTo12);
		}
	}
}
