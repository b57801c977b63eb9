/*
 * Reads and writes dispatch records in the DISPATCHLIST table through a connection supplied by its
 * creator, turning rows into IVDispatchTag objects or, for the list query, IVDispatchList objects.
 * A status of 1 marks a record as open, and every open-record query filters on it. The static
 * onCreate builds the newest layout the given version allows in one step, while onUpgrade adds the
 * columns an older table lacks with ALTER TABLE.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvavel.util.ToolBox;

import java.util.ArrayList;

public class DataSourceDispatch extends SDBSyncableDataSource {
	public static final String DISPATCHTABLE = "DISPATCHLIST";
	public static final String ID = "_id";
	public static final String DISPATCH_TAG_RFID = "DISPATCH_TAG_RFID";
	public static final String DISPATCH_TAG_NAME = "DISPATCH_TAG_NAME";
	public static final String DISPATCH_START_TIME = "DISPATCH_START_TIME";
	public static final String DISPATCH_END_TIME = "DISPATCH_END_TIME";
	public static final String DISPATCH_STATUS = "DISPATCH_STATUS";
	public static final String DISPATCH_LIST_ID = "DISPATCH_ID";
	public static final String DISPATCH_LIST_NAME = "LIST_NAME";
	public static final String EMPLOYEE_NAME = "EMPLOYEE_NAME";
	public static final String EMPLOYEE_UUID = "EMPLOYEE_UUID";
	public static final String PRE_DISPATCH_JOB_ID = "PRE_DISPATCH_JOB_ID";

	/**
	 * Layout for versions below 11. The list id and list name columns carry defaults but no
	 * declared type, which SQLite permits. FOREIGN_UUID is NOT NULL UNIQUE, so no two rows share a
	 * cloud id. Because _id is declared INTEGER and is the sole primary key, SQLite assigns it
	 * when an insert omits it.
	 */
	private static final String createDispatchTable9 = "CREATE TABLE IF NOT EXISTS "
			+ DISPATCHTABLE
			+ "("
			+ ID
			+ " INTEGER not null,"
			+ DISPATCH_TAG_RFID
			+ " TEXT,"
			+ DISPATCH_TAG_NAME
			+ " TEXT,"
			+ DISPATCH_START_TIME
			+ " LONG,"
			+ DISPATCH_END_TIME
			+ " LONG,"
			+ DISPATCH_STATUS
			+ " INTEGER,"
			+ "DATABASE_TIMESTAMP"
			+ " LONG,"
			+ DISPATCH_LIST_ID
			+ " default 0, "
			+ DISPATCH_LIST_NAME
			+ " default \"Unlisted Tags\", "
			+ EMPLOYEE_NAME
			+ " TEXT NOT NULL DEFAULT 'N/A',"
			+ EMPLOYEE_UUID
			+ " TEXT NOT NULL DEFAULT '-1',"
			+ "FOREIGN_UUID"
			+ " TEXT NOT NULL UNIQUE," + "PRIMARY KEY(" + ID + "));";

	/**
	 * Version-11 layout: the version-9 columns plus PRE_DISPATCH_JOB_ID, defaulting to an empty
	 * string.
	 */
	private static final String createDispatchTable11 = "CREATE TABLE IF NOT EXISTS "
			+ DISPATCHTABLE
			+ "("
			+ ID
			+ " INTEGER not null,"
			+ DISPATCH_TAG_RFID
			+ " TEXT,"
			+ DISPATCH_TAG_NAME
			+ " TEXT,"
			+ DISPATCH_START_TIME
			+ " LONG,"
			+ DISPATCH_END_TIME
			+ " LONG,"
			+ DISPATCH_STATUS
			+ " INTEGER,"
			+ "DATABASE_TIMESTAMP"
			+ " LONG,"
			+ DISPATCH_LIST_ID
			+ " default 0, "
			+ DISPATCH_LIST_NAME
			+ " default \"Unlisted Tags\", "
			+ EMPLOYEE_NAME
			+ " TEXT NOT NULL DEFAULT 'N/A',"
			+ EMPLOYEE_UUID
			+ " TEXT NOT NULL DEFAULT '-1',"
			+ PRE_DISPATCH_JOB_ID
			+ " TEXT NOT NULL DEFAULT '',"
			+ "FOREIGN_UUID"
			+ " TEXT NOT NULL UNIQUE," + "PRIMARY KEY(" + ID + "));";

	/**
	 * Version-12 layout: adds IS_CLEAN, an integer flag defaulting to 0.
	 */
	private static final String createDispatchTable12 = "CREATE TABLE IF NOT EXISTS "
			+ DISPATCHTABLE
			+ "("
			+ ID
			+ " INTEGER not null,"
			+ DISPATCH_TAG_RFID
			+ " TEXT,"
			+ DISPATCH_TAG_NAME
			+ " TEXT,"
			+ DISPATCH_START_TIME
			+ " LONG,"
			+ DISPATCH_END_TIME
			+ " LONG,"
			+ DISPATCH_STATUS
			+ " INTEGER,"
			+ "DATABASE_TIMESTAMP"
			+ " LONG,"
			+ DISPATCH_LIST_ID
			+ " default 0, "
			+ DISPATCH_LIST_NAME
			+ " default \"Unlisted Tags\", "
			+ EMPLOYEE_NAME
			+ " TEXT NOT NULL DEFAULT 'N/A',"
			+ EMPLOYEE_UUID
			+ " TEXT NOT NULL DEFAULT '-1',"
			+ PRE_DISPATCH_JOB_ID
			+ " TEXT NOT NULL DEFAULT '',"
			+ "IS_CLEAN"
			+ " INT NOT NULL DEFAULT '0',"
			+ "FOREIGN_UUID"
			+ " TEXT NOT NULL UNIQUE," + "PRIMARY KEY(" + ID + "));";

	/**
	 * Each added column is NOT NULL with a default, which SQLite requires for ALTER TABLE ADD and
	 * which fills every existing row with that default.
	 */
	private static final String upgradeDispatchTableTo9 = "ALTER TABLE "
			+ DISPATCHTABLE + " ADD " + EMPLOYEE_NAME
			+ " TEXT NOT NULL DEFAULT 'N/A'";
	public static final String upgradeDispatchTableTo9Extra1 = "ALTER TABLE "
			+ DISPATCHTABLE + " ADD " + EMPLOYEE_UUID
			+ " TEXT NOT NULL DEFAULT '-1'";
	private static final String upgradeDispatchTableTo11 = "ALTER TABLE "
			+ DISPATCHTABLE + " ADD " + PRE_DISPATCH_JOB_ID
			+ " TEXT NOT NULL DEFAULT ''";
	public static final String upgradeTableTo12 = "ALTER TABLE "
			+ DISPATCHTABLE + " ADD " + "IS_CLEAN" + " INT NOT NULL DEFAULT '0'";

	private SQLiteDatabase myDatabase;

	public DataSourceDispatch(SQLiteDatabase database) {
		myDatabase = database;
	}

	/**
	 * Omits _id so SQLite assigns a new one, which insertOrThrow returns. A duplicate or null
	 * cloudUUID breaks FOREIGN_UUID's constraints and throws rather than returning -1. The boolean
	 * isClean is stored as 1 or 0.
	 */
	public long insertDispatchTag(IVDispatchTag dispatchTag) {
		// create the container for the values to write
		ContentValues tagValues = new ContentValues();
		tagValues.put(DISPATCH_TAG_RFID, dispatchTag.rfidNumber);
		tagValues.put(DISPATCH_TAG_NAME, dispatchTag.tagName);
		tagValues.put(DISPATCH_START_TIME, dispatchTag.startTime);
		tagValues.put(DISPATCH_END_TIME, dispatchTag.endTime);
		tagValues.put(DISPATCH_STATUS, dispatchTag.status);
		tagValues.put("FOREIGN_UUID",
				dispatchTag.cloudUUID);
		tagValues.put("DATABASE_TIMESTAMP",
				dispatchTag.syncTimestamp);
		tagValues.put(DISPATCH_LIST_ID, dispatchTag.listUUID);
		tagValues.put(DISPATCH_LIST_NAME, dispatchTag.listName);
		tagValues.put(EMPLOYEE_NAME, dispatchTag.employeeName);
		tagValues.put(EMPLOYEE_UUID, dispatchTag.employeeUUID);
		tagValues.put(PRE_DISPATCH_JOB_ID, dispatchTag.preDispatchJobId);
		tagValues.put("IS_CLEAN", dispatchTag.isClean);

		// Insert it into the database
		return myDatabase.insertOrThrow(DISPATCHTABLE, null, tagValues);
	}

	/**
	 * An insert with CONFLICT_REPLACE that includes rowId: any row sharing that _id or that
	 * FOREIGN_UUID is deleted and the full new row written. Example: writing _id 5 with a
	 * cloudUUID already held by row 8 removes rows 5 and 8 and leaves one row with _id 5. Returns
	 * the row id, or -1 on error.
	 */
	public long updateDispatchTag(IVDispatchTag dispatchTag) {
		// create the container for the values to write
		ContentValues tagValues = new ContentValues();

		tagValues.put(ID, dispatchTag.rowId);
		tagValues.put(DISPATCH_TAG_RFID, dispatchTag.rfidNumber);
		tagValues.put(DISPATCH_TAG_NAME, dispatchTag.tagName);
		tagValues.put(DISPATCH_START_TIME, dispatchTag.startTime);
		tagValues.put(DISPATCH_END_TIME, dispatchTag.endTime);
		tagValues.put(DISPATCH_STATUS, dispatchTag.status);
		tagValues.put("FOREIGN_UUID",
				dispatchTag.cloudUUID);
		tagValues.put("DATABASE_TIMESTAMP",
				dispatchTag.syncTimestamp);
		tagValues.put(DISPATCH_LIST_ID, dispatchTag.listUUID);
		tagValues.put(DISPATCH_LIST_NAME, dispatchTag.listName);
		tagValues.put(EMPLOYEE_NAME, dispatchTag.employeeName);
		tagValues.put(EMPLOYEE_UUID, dispatchTag.employeeUUID);
		tagValues.put(PRE_DISPATCH_JOB_ID, dispatchTag.preDispatchJobId);
		tagValues.put("IS_CLEAN", dispatchTag.isClean);

		// Insert or replace it in the database
		return myDatabase.insertWithOnConflict(DISPATCHTABLE, null, tagValues,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Matches on rowId alone; returns how many rows were removed, 0 when none had that id.
	 */
	public int deleteDispatchTag(IVDispatchTag dispatchTag) {

		int affectedRows = myDatabase.delete(DISPATCHTABLE, ID + " = ?",
				new String[] { String.valueOf(dispatchTag.rowId) });

		return affectedRows;
	}

	/**
	 * Returns the first open record for this RFID, or null when there is none. With several open
	 * rows and no ORDER BY, which one returns is not fixed. String.valueOf turns a null rfid into
	 * the text null.
	 */
	public IVDispatchTag isTagCurrentlyDispatched(String rfid_number) {
		// The double-quoted 1 names no column, so SQLite reads it as a string, and the INTEGER
		// affinity of DISPATCH_STATUS makes it compare as the number 1.
		String queryString = "select * from " + DISPATCHTABLE + " where "
				+ DISPATCH_TAG_RFID + " = ? and "
				+ DISPATCH_STATUS + " = \"1\" limit 1";
		Cursor c = myDatabase.rawQuery(queryString,
				new String[] { String.valueOf(rfid_number) });
		IVDispatchTag result = null;
		if (c.moveToFirst()) {
			result = parseDispatchTagFromCursor(c);
		}
		c.close();
		return result;
	}

	/**
	 * Every row regardless of status; an empty table gives an empty list.
	 */
	public ArrayList<IVDispatchTag> getAllDispatchTags() {
		ArrayList<IVDispatchTag> results = new ArrayList<IVDispatchTag>();
		String queryString = "select * from " + DISPATCHTABLE;
		Cursor c = myDatabase.rawQuery(queryString, null);
		while (c.moveToNext()) {
			results.add(parseDispatchTagFromCursor(c));
		}
		c.close();
		return results;
	}

	public ArrayList<IVDispatchTag> queryForOpenDispatchList() {
		ArrayList<IVDispatchTag> results = new ArrayList<IVDispatchTag>();
		String queryString = "select * from " + DISPATCHTABLE + " WHERE "
				+ DISPATCH_STATUS + " = \"1\"";
		Cursor c = myDatabase.rawQuery(queryString, null);
		while (c.moveToNext()) {
			results.add(parseDispatchTagFromCursor(c));
		}
		c.close();
		return results;
	}

	public ArrayList<IVDispatchTag> queryForOpenDispatchTagsInList(
			String listUUID) {
		ArrayList<IVDispatchTag> results = new ArrayList<IVDispatchTag>();
		String queryString = "select * from " + DISPATCHTABLE + " WHERE "
				+ DISPATCH_LIST_ID + " = ? and "
				+ DISPATCH_STATUS + " = \"1\"";
		Cursor c = myDatabase.rawQuery(queryString,
				new String[] { String.valueOf(listUUID) });
		while (c.moveToNext()) {
			results.add(parseDispatchTagFromCursor(c));
		}
		c.close();
		return results;
	}

	/**
	 * The SQL comes from the inherited getUnsyncedObjectSynctimestampQuery for this table; each
	 * row is parsed in full like the other tag queries.
	 */
	public ArrayList<IVDispatchTag> queryForDispatchTagsNotSynced(
			boolean includeAll, long lastUpdateTimestamp) {
		ArrayList<IVDispatchTag> results = new ArrayList<IVDispatchTag>();
		String queryString = getUnsyncedObjectSynctimestampQuery(includeAll,
				lastUpdateTimestamp, DISPATCHTABLE);

		Cursor c = myDatabase.rawQuery(queryString, null);
		while (c.moveToNext()) {
			results.add(parseDispatchTagFromCursor(c));
		}
		c.close();
		return results;
	}

	/**
	 * DISTINCT applies to the id and name pair, so one list id stored with two names among open
	 * rows yields two entries. Lists with no open rows are absent.
	 */
	public ArrayList<IVDispatchList> getAllOpenDispatchLists() {
		ArrayList<IVDispatchList> results = new ArrayList<IVDispatchList>();
		String queryString = "select distinct " + DISPATCH_LIST_ID + ", "
				+ DISPATCH_LIST_NAME + " from " + DISPATCHTABLE
				+ " WHERE " + DISPATCH_STATUS + " = \"1\"";
		Cursor c = myDatabase.rawQuery(queryString, null);
		while (c.moveToNext()) {
			results.add(parseDispatchListFromCursor(c));
		}
		c.close();
		return results;
	}

	/**
	 * Columns are looked up by name, so the cursor must carry every table column, as the select *
	 * queries provide.
	 */
	private IVDispatchTag parseDispatchTagFromCursor(Cursor c) {
		long rowId = c.getLong(c.getColumnIndex(ID));
		String tagRFID = c.getString(c.getColumnIndex(DISPATCH_TAG_RFID));
		String tagName = c.getString(c.getColumnIndex(DISPATCH_TAG_NAME));
		long startTime = c.getLong(c.getColumnIndex(DISPATCH_START_TIME));
		long endTime = c.getLong(c.getColumnIndex(DISPATCH_END_TIME));
		int tagStatus = c.getInt(c.getColumnIndex(DISPATCH_STATUS));
		String cloudUUID = c.getString(c
				.getColumnIndex("FOREIGN_UUID"));
		long syncTimestamp = c.getLong(c
				.getColumnIndex("DATABASE_TIMESTAMP"));
		String listUUID = c.getString(c.getColumnIndex(DISPATCH_LIST_ID));
		String listName = c.getString(c.getColumnIndex(DISPATCH_LIST_NAME));

		IVDispatchTag ivde = new IVDispatchTag(cloudUUID, syncTimestamp,
				rowId, tagRFID, tagName, startTime, endTime, tagStatus,
				listName, listUUID);
		ivde.employeeName = c.getString(c.getColumnIndex(EMPLOYEE_NAME));
		ivde.employeeUUID = c.getString(c.getColumnIndex(EMPLOYEE_UUID));
		ivde.preDispatchJobId = c
				.getString(c.getColumnIndex(PRE_DISPATCH_JOB_ID));
		// Any stored value other than 1 reads as false.
		ivde.isClean = c.getInt(c.getColumnIndex("IS_CLEAN")) == 1;

		return ivde;
	}

	/**
	 * Needs only the list id and name columns, which the distinct query in getAllOpenDispatchLists
	 * supplies.
	 */
	private IVDispatchList parseDispatchListFromCursor(Cursor c) {
		String listName = c.getString(c.getColumnIndex(DISPATCH_LIST_NAME));
		String listUUID = c.getString(c.getColumnIndex(DISPATCH_LIST_ID));
		IVDispatchList dispatchList = new IVDispatchList(listName, listUUID);
		return dispatchList;
	}

	// create table
	public static void onCreate(SQLiteDatabase database, int databaseVersion) {
		// The helper passes 27, so a fresh install gets the version-12 layout; a version of 10 or
		// below would get the version-9 layout, and 11 the version-11 one.
		if (databaseVersion < 11) {
			database.execSQL(createDispatchTable9);
		} else if (databaseVersion >= 11 && databaseVersion < 12) {
			database.execSQL(createDispatchTable11);
		} else if (databaseVersion >= 12) {
			database.execSQL(createDispatchTable12);
		}
	}

	// upgrade tables
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Steps are cumulative: each runs when oldVersion is below its threshold. Example: from
		// 10, the blocks for 11 and 12 run, adding PRE_DISPATCH_JOB_ID then IS_CLEAN; from 12 or
		// later nothing runs. The list id default comes from one ToolBox.generateUUID call, so
		// every existing row receives the same list id.
		if (oldVersion < 6) {
			database.execSQL("ALTER TABLE " + DISPATCHTABLE + " ADD "
					+ DISPATCH_LIST_ID + " TEXT Default \""
					+ ToolBox.generateUUID() + "\"");
			database.execSQL("ALTER TABLE " + DISPATCHTABLE + " ADD "
					+ DISPATCH_LIST_NAME + " TEXT Default \"Unlisted Tags\"");
		}
		if (oldVersion < 9) {
			database.execSQL(upgradeDispatchTableTo9);
			database.execSQL(upgradeDispatchTableTo9Extra1);
		}
		if (oldVersion < 11) {
			database.execSQL(upgradeDispatchTableTo11);
		}
		if (oldVersion < 12) {
			database.execSQL(upgradeTableTo12);
		}
	}

}
