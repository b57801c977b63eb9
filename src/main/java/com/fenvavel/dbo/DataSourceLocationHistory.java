/*
 * Stores equipment location history rows in the EQUIPMENTLOCATIONHISTORY SQLite table and maps
 * them to and from IVTLocationHistory objects. The write methods put every object field into
 * ContentValues. The read methods run a query and pass each row through parseFromCursor, so column
 * names must stay in step between the two sides. The static onCreate and onUpgrade choose the
 * table shape by schema version, and only tables at version 27 or later carry scanType. The two
 * methods that return a Cursor leave it open for the caller to close, while the list and
 * single-row methods close their own.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DataSourceLocationHistory extends SDBSyncableDataSource {

	public static final String LOCATION_HISTORY_TABLE = "EQUIPMENTLOCATIONHISTORY";

	/**
	 * Added at schema version 27. The ALTER below gives upgraded tables NOT NULL DEFAULT '0', so
	 * rows that existed before the upgrade read back a scanType of 0.
	 */
	public static final String scanType = "scanType";
	public static final String upgradeLocationHistoryTable27 = "ALTER TABLE "
			+ LOCATION_HISTORY_TABLE + " ADD " + scanType + " INT NOT NULL DEFAULT '0'"; 

	public static final String isDeleted = "isDeleted";
	public static final String employeeName = "employeeName";
	public static final String employeeUUID = "employeeUUID";
	public static final String locationName = "locationName";
	public static final String locationUUID = "locationUUID";
	public static final String tagUUID = "tagUUID";
	public static final String transferTime = "transferTime";
	public static final String transferUUID = "transferUUID";

	public static final String ID = "_id";
	public static final String cloudUUID = "cloudUUID";
	
	/**
	 * Shape for databases created at version 27 or later: the older shape plus scanType, declared
	 * here as plain INT with no default. Because _id is an INTEGER column named in PRIMARY KEY,
	 * SQLite treats it as the rowid and assigns it when an insert leaves it out.
	 */
	public static final String createLocationHistoryTable27 = "CREATE TABLE IF NOT EXISTS "
		+ LOCATION_HISTORY_TABLE
		+ "("
		+ ID
		+ " INTEGER NOT NULL,"
		+ cloudUUID
		+ " TEXT NOT NULL,"
		+ isDeleted
		+ " INTEGER NOT NULL DEFAULT '0'"
		+ ","
		+ employeeName
		+ " TEXT"
		+ ","
		+ employeeUUID
		+ " TEXT"
		+ ","
		+ locationName
		+ " TEXT"
		+ ","
		+ locationUUID
		+ " TEXT"
		+ ","
		+ "DATABASE_TIMESTAMP"
		+ " LONG NOT NULL DEFAULT '0'"
		+ ","
		+ tagUUID
		+ " TEXT"
		+ ","
		+ transferTime
		+ " LONG NOT NULL DEFAULT '0'"
		+ ","
		+ transferUUID
		+ " TEXT,"
		+ scanType
		+ " INT,"
		+ " PRIMARY KEY ("
		+ ID
		+ "));";
		
		/**
		 * Shape for databases created at versions 25 and 26, without scanType.
		 */
		public static final String createLocationHistoryTable = "CREATE TABLE IF NOT EXISTS "
				+ LOCATION_HISTORY_TABLE
				+ "("
				+ ID
				+ " INTEGER NOT NULL,"
				+ cloudUUID
				+ " TEXT NOT NULL,"
				+ isDeleted
				+ " INTEGER NOT NULL DEFAULT '0'"
				+ ","
				+ employeeName
				+ " TEXT"
				+ ","
				+ employeeUUID
				+ " TEXT"
				+ ","
				+ locationName
				+ " TEXT"
				+ ","
				+ locationUUID
				+ " TEXT"
				+ ","
				+ "DATABASE_TIMESTAMP"
				+ " LONG NOT NULL DEFAULT '0'"
				+ ","
				+ tagUUID
				+ " TEXT"
				+ ","
				+ transferTime
				+ " LONG NOT NULL DEFAULT '0'"
				+ ","
				+ transferUUID
				+ " TEXT, PRIMARY KEY ("
				+ ID + "));";

	private SQLiteDatabase myDatabase;

	public DataSourceLocationHistory(SQLiteDatabase database)
	{
		myDatabase = database;
	}

	/**
	 * _id is not put, so SQLite assigns the next rowid, and that value is returned. insertOrThrow
	 * throws SQLException rather than returning -1 when a constraint fails, such as a null
	 * cloudUUID against the NOT NULL column.
	 */
	public long insert(IVTLocationHistory locationHistory)
	{
		ContentValues values = new ContentValues();
		values.put(cloudUUID, locationHistory.cloudUUID);

		values.put(isDeleted, locationHistory.isDeleted ? 1 : 0);
		values.put(employeeName, locationHistory.employeeName);
		values.put(employeeUUID, locationHistory.employeeUUID);
		values.put(locationName, locationHistory.locationName);
		values.put(locationUUID, locationHistory.locationUUID);
		values.put("DATABASE_TIMESTAMP", locationHistory.syncTimestamp);
		values.put(tagUUID, locationHistory.tagUUID);
		values.put(transferTime, locationHistory.transferTime);
		values.put(transferUUID, locationHistory.transferUUID);
		values.put(scanType, locationHistory.scanType);

		return myDatabase.insertOrThrow(LOCATION_HISTORY_TABLE, null,
				values);
	}

	/**
	 * Writes under the object's own rowID with REPLACE: an existing row with that _id is deleted
	 * and this full set of values inserted in its place, and a missing row is simply inserted.
	 * Since every column is written, each field on the object overwrites the stored value. Returns
	 * the row ID, or -1 on error.
	 */
	public long update(IVTLocationHistory locationHistory)
	{
		ContentValues values = new ContentValues();
		values.put(ID, locationHistory.rowID);
		values.put(cloudUUID, locationHistory.cloudUUID);

		values.put(isDeleted, locationHistory.isDeleted ? 1 : 0);
		values.put(employeeName, locationHistory.employeeName);
		values.put(employeeUUID, locationHistory.employeeUUID);
		values.put(locationName, locationHistory.locationName);
		values.put(locationUUID, locationHistory.locationUUID);
		values.put("DATABASE_TIMESTAMP", locationHistory.syncTimestamp);
		values.put(tagUUID, locationHistory.tagUUID);
		values.put(transferTime, locationHistory.transferTime);
		values.put(transferUUID, locationHistory.transferUUID);
		values.put(scanType, locationHistory.scanType);

		return myDatabase.insertWithOnConflict(LOCATION_HISTORY_TABLE, null,
				values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 
	 * @param location
	 * @return number of rows affected = 1 if success, 0 if failed.
	 */
	public int delete(IVTLocationHistory location)
	{
		return myDatabase.delete(LOCATION_HISTORY_TABLE, ID + " = ?", 
				new String[] {String.valueOf(location.rowID)});
	}

	public IVTLocationHistory queryById(long locationID)
	{
		// locationID is a long joined into the SQL text. Since _id is the key, at most one row
		// comes back, and null is returned when none does.
		String locationQuery = "select * from " 
				+ LOCATION_HISTORY_TABLE 
				+ " where " + ID + " = " 
				+ locationID;

		Cursor c = myDatabase.rawQuery(locationQuery, null);

		IVTLocationHistory location = null;

		if (c.moveToFirst()) 
		{
			location = parseFromCursor(c);
		}

		c.close();

		return location;
	}

	public IVTLocationHistory queryByUUID(String uuid)
	{
		String locationQuery = "select * from " 
				+ LOCATION_HISTORY_TABLE 
				+ " where " + cloudUUID + " = " 
				+ "?" + " limit 1";

		// String.valueOf turns a null uuid into the text "null", so only a row storing that text
		// would match. limit 1 keeps the first row if several share a cloudUUID.
		Cursor c = myDatabase.rawQuery(locationQuery, new String[] {String.valueOf(uuid)});

		IVTLocationHistory location = null;

		if (c.moveToFirst()) location = parseFromCursor(c);

		c.close();

		return location;
	}

	public ArrayList<IVTLocationHistory> queryForAll()
	{
		ArrayList<IVTLocationHistory> locations = new ArrayList<IVTLocationHistory>();

		String allLocationsQuery = "select * from " 
				+ LOCATION_HISTORY_TABLE;

		Cursor c = myDatabase.rawQuery(allLocationsQuery, null);

		// A fresh cursor sits before the first row, so moveToNext visits every row; an empty table
		// gives an empty list.
		while(c.moveToNext())
		{   
			IVTLocationHistory location = parseFromCursor(c);

			locations.add(location);
		}

		c.close();

		return locations;
	}

	public ArrayList<IVTLocationHistory> queryByTransferUUID(String transferUUID)
	{
		ArrayList<IVTLocationHistory> locations = new ArrayList<IVTLocationHistory>();

		// Rows whose transferUUID is NULL never satisfy = and cannot be found this way.
		Cursor c = myDatabase.query(LOCATION_HISTORY_TABLE, null, 
				"transferUUID" + "=?" , 
				new String[] {transferUUID}, null, null, null);

		while(c.moveToNext())
		{   
			IVTLocationHistory location = parseFromCursor(c);

			locations.add(location);
		}

		c.close();

		return locations;
	}

	public ArrayList<IVTLocationHistory> queryByLocationUUID(String locationUUID)
	{
		ArrayList<IVTLocationHistory> locations = new ArrayList<IVTLocationHistory>();

		Cursor c = myDatabase.query(LOCATION_HISTORY_TABLE, null, 
				"locationUUID" + "=?" , 
				new String[] {locationUUID}, null, null, null);

		while(c.moveToNext())
		{   
			IVTLocationHistory location = parseFromCursor(c);

			locations.add(location);
		}

		c.close();

		return locations;
	} 
	
	/**
	 * The cursor is returned unread; the caller must close it.
	 */
	public Cursor queryForAllCursor()
	{
		String allLocationsQuery = "select * from " 
			+ LOCATION_HISTORY_TABLE;

		Cursor c = myDatabase.rawQuery(allLocationsQuery, null);

		return c;
	}
	
	public Cursor getAllUnsyncedCursor(boolean includeAll, 
			long timeStamp) {

		// The inherited helper builds the SQL from includeAll, the timestamp and this table's
		// name. The cursor stays open for the caller to iterate and close.
		String q = 
				getUnsyncedObjectSynctimestampQuery(includeAll, 
						timeStamp, LOCATION_HISTORY_TABLE);


		Cursor c = myDatabase.rawQuery(q, null);

		return c;

	}

	/**
	 * Needs a cursor holding every column of this table, as select * gives; getColumnIndex returns
	 * -1 for a missing column and reading that index throws. Only an isDeleted of exactly 1 reads
	 * as true, matching the 1 or 0 that insert and update write.
	 */
	public IVTLocationHistory parseFromCursor(Cursor c)
	{
		IVTLocationHistory locationHistory = new IVTLocationHistory();

		locationHistory.rowID = c.getLong(c.getColumnIndex(ID));

		locationHistory.isDeleted = c.getInt(c.getColumnIndex(isDeleted)) == 1 ? true
				: false;

		locationHistory.cloudUUID = c.getString(c.getColumnIndex(cloudUUID));
		locationHistory.employeeName = c.getString(c
				.getColumnIndex(employeeName));
		locationHistory.employeeUUID = c.getString(c
				.getColumnIndex(employeeUUID));
		locationHistory.locationName = c.getString(c
				.getColumnIndex(locationName));
		locationHistory.locationUUID = c.getString(c
				.getColumnIndex(locationUUID));
		locationHistory.syncTimestamp = c.getLong(c
				.getColumnIndex("DATABASE_TIMESTAMP"));
		locationHistory.tagUUID = c.getString(c.getColumnIndex(tagUUID));
		locationHistory.transferTime = c.getLong(c
				.getColumnIndex(transferTime));
		locationHistory.transferUUID = c
				.getString(c.getColumnIndex(transferUUID));
		locationHistory.scanType = c.getInt(c
				.getColumnIndex(scanType));

		return locationHistory;
	}

	/**
	 * For a fresh database, version 26 gets the shape without scanType, 27 and above the one with
	 * it, and versions below 25 create no table.
	 */
	public static void onCreate(SQLiteDatabase database, int newVersion) {

		if ((newVersion >= 25) && (newVersion < 27)) {
			database.execSQL(createLocationHistoryTable);
		} else if (newVersion >= 27) {
			database.execSQL(createLocationHistoryTable27);
		}
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// The steps are cumulative and ordered. From version 20, the table is created and then
		// scanType is added. From 26, only the ALTER runs, and it needs the table to exist
		// already. Neither step reads newVersion.
		if (oldVersion < 25) {
			database.execSQL(createLocationHistoryTable);
		}

		if (oldVersion < 27) {
			database.execSQL(upgradeLocationHistoryTable27);
		}
	}
}
