/*
 * Maps location records between IVTLocation objects and rows of the EQUIPMENTLOCATION SQLite
 * table. The insert and update methods flatten an object into ContentValues, storing booleans as 1
 * or 0. The query methods rebuild objects through parseFromCursor, which turns those integers back
 * into booleans. Every instance method works on the single database handle given to the
 * constructor, so the table must already exist. The static onCreate and onUpgrade create the table
 * depending on the schema version number.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DataSourceLocation extends SDBSyncableDataSource
{
    /**
     * Same name as the one written literally in createLocationTable; renaming one without the
     * other makes every query and write miss the table.
     */
    public static final String LOCATION_TABLE = "EQUIPMENTLOCATION";
    public static final String ID = "_id";
    public static final String cloudUUID = "cloudUUID";
    public static final String isDeleted = "isDeleted";
    public static final String employeeCloseUUID = "employeeCloseUUID";
    public static final String employeeOpenUUID = "employeeOpenUUID";
    public static final String endTimestamp = "endTimestamp";
    public static final String locationName = "locationName";
    public static final String locationType = "locationType";
    public static final String startTimestamp = "startTimestamp";
    public static final String allocatedLocalSignatureFileName = "allocatedLocalSignatureFileName";
    public static final String allocatedS3SignatureFileName = "allocatedS3SignatureFileName";
    public static final String allocatedSignatureDate = "allocatedSignatureDate";
    public static final String allocatedSignerName = "allocatedSignerName";
    public static final String notes = "notes";
    public static final String pastDueTime = "pastDueTime";
    public static final String hasPastDueReminder = "hasPastDueReminder";
    public static final String dispatchLatitude = "dispatchLatitude";
    public static final String dispatchLongitude = "dispatchLongitude";
    public static final String dispatchStreetAddress = "dispatchStreetAddress";
    /**
     * The stored column is spelled "isManualStreeAddress", exactly as in createLocationTable; the
     * constant's value must keep matching that spelling or writes and reads of this flag fail.
     */
    public static final String isManualStreetAddress = "isManualStreeAddress";
    public static final String pickedUpS3SignatureFileName = "pickedUpS3SignatureFileName";
    public static final String pickedUpSignatureDate = "pickedUpSignatureDate";
    public static final String pickedUpSignerName = "pickedUpSignerName";
    public static final String pickedUpLocalSignatureFileName = "pickedUpLocalSignatureFileName";

    /**
     * Set once in the constructor and never closed here, so the caller opens the database before
     * use and closes it afterwards.
     */
    private SQLiteDatabase myDatabase;

    public DataSourceLocation(SQLiteDatabase db)
    {
        this.myDatabase = db;
    }

    public long insert(IVTLocation location)
    {
        // _id is left out, and createLocationTable makes _id an INTEGER primary key, which SQLite
        // treats as the rowid, so SQLite assigns the next free id itself.
        ContentValues values = new ContentValues();
        // Booleans go in as 1 or 0 because parseFromCursor treats only the value 1 as true.
        values.put(isDeleted, (location.isDeleted ? 1 : 0));
        values.put(cloudUUID, location.cloudUUID);
        values.put(employeeCloseUUID, location.employeeCloseUUID);
        values.put(employeeOpenUUID, location.employeeOpenUUID);
        values.put(endTimestamp, location.endTimestamp);
        values.put(locationName, location.locationName);
        values.put(locationType, location.locationType);
        values.put(startTimestamp, location.startTimestamp);
        // This column has no constant and is spelled out here, in update and in parseFromCursor;
        // all three must stay identical.
        values.put("DATABASE_TIMESTAMP", location.syncTimestamp);
        values.put(notes, location.notes);
        values.put(allocatedLocalSignatureFileName, location.allocatedLocalSignatureFileName);
        values.put(allocatedS3SignatureFileName, location.allocatedS3SignatureFileName);
        values.put(allocatedSignatureDate, location.allocatedSignatureDate);
        values.put(allocatedSignerName, location.allocatedSignerName);
        values.put(pastDueTime, location.pastDueTime);
        values.put(hasPastDueReminder, (location.hasPastDueReminder ? 1 : 0));
        values.put(dispatchLatitude, location.dispatchLatitude);
        values.put(dispatchLongitude, location.dispatchLongitude);
        values.put(dispatchStreetAddress, location.dispatchStreetAddress);
        values.put(isManualStreetAddress, (location.isManualStreetAddress ? 1 : 0));
        values.put(pickedUpS3SignatureFileName, location.pickedUpS3SignatureFileName);
        values.put(pickedUpSignatureDate, location.pickedUpSignatureDate);
        values.put(pickedUpLocalSignatureFileName, location.pickedUpLocalSignatureFileName);
        values.put(pickedUpSignerName, location.pickedUpSignerName);
        // Returns the new row id, which the caller needs as rowID for later update or delete;
        // insertOrThrow throws SQLException instead of returning -1, for example when cloudUUID is
        // null and breaks its NOT NULL rule.
        return myDatabase.insertOrThrow(LOCATION_TABLE, null, values);
    }

    // Inserts the row, replacing any existing row with the same _id
    public long update(IVTLocation location)
    {
        // Returns the rowid of the written row, or -1 if the write fails.
        ContentValues values = new ContentValues();
        // Putting _id is what makes REPLACE find the existing row: a location with rowID 7 removes
        // row 7 and writes this one in its place.
        values.put(ID, location.rowID);
        values.put(isDeleted, (location.isDeleted ? 1 : 0));
        values.put(cloudUUID, location.cloudUUID);
        values.put(employeeCloseUUID, location.employeeCloseUUID);
        values.put(employeeOpenUUID, location.employeeOpenUUID);
        values.put(endTimestamp, location.endTimestamp);
        values.put(locationName, location.locationName);
        values.put(locationType, location.locationType);
        values.put(startTimestamp, location.startTimestamp);
        values.put("DATABASE_TIMESTAMP", location.syncTimestamp);
        values.put(notes, location.notes);
        values.put(allocatedLocalSignatureFileName, location.allocatedLocalSignatureFileName);
        values.put(allocatedS3SignatureFileName, location.allocatedS3SignatureFileName);
        values.put(allocatedSignatureDate, location.allocatedSignatureDate);
        values.put(allocatedSignerName, location.allocatedSignerName);
        values.put(pastDueTime, location.pastDueTime);
        values.put(hasPastDueReminder, (location.hasPastDueReminder ? 1 : 0));
        values.put(dispatchLatitude, location.dispatchLatitude);
        values.put(dispatchLongitude, location.dispatchLongitude);
        values.put(dispatchStreetAddress, location.dispatchStreetAddress);
        values.put(isManualStreetAddress, (location.isManualStreetAddress ? 1 : 0));
        values.put(pickedUpS3SignatureFileName, location.pickedUpS3SignatureFileName);
        values.put(pickedUpSignatureDate, location.pickedUpSignatureDate);
        values.put(pickedUpLocalSignatureFileName, location.pickedUpLocalSignatureFileName);
        values.put(pickedUpSignerName, location.pickedUpSignerName);
        // REPLACE deletes the old row and inserts a new one, so any column not put above reverts
        // to its default. If no row has this _id, a new row is added.
        return myDatabase.insertWithOnConflict(LOCATION_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int delete(IVTLocation location)
    {
        // Removes the row outright rather than setting isDeleted. Returns the number of rows
        // removed: 0 when no row has this rowID, and at most 1 because _id is the primary key.
        return myDatabase.delete(LOCATION_TABLE, ID + " = ?", new String[]{String.valueOf(location.rowID)});
    }

    public IVTLocation queryById(long id)
    {
        // id is a long, so appending it gives a plain number such as "= 42" and needs no quoting
        // or bound argument.
        String query = "select * from " + LOCATION_TABLE + " where " + ID + " = " + id;
        Cursor cursor = myDatabase.rawQuery(query, null);
        IVTLocation location = null;
        // Returns null when no row has the id, so callers must check before use.
        if (cursor.moveToFirst())
        {
            location = parseFromCursor(cursor);
        }
        cursor.close();
        return location;
    }

    public IVTLocation queryByUUID(String uuid)
    {
        // The UUID is passed as a bound argument. The schema puts no uniqueness rule on cloudUUID,
        // so "limit 1" takes the first match if several rows share one.
        String query = "select * from " + LOCATION_TABLE + " where " + cloudUUID + " = ? limit 1";
        // String.valueOf turns a null uuid into the text "null", so a null argument matches only a
        // row whose cloudUUID is literally that word.
        Cursor cursor = myDatabase.rawQuery(query, new String[]{String.valueOf(uuid)});
        IVTLocation location = null;
        if (cursor.moveToFirst())
        {
            location = parseFromCursor(cursor);
        }
        cursor.close();
        return location;
    }

    public ArrayList<IVTLocation> queryForAll()
    {
        ArrayList<IVTLocation> results = new ArrayList<IVTLocation>();
        String query = "select * from " + LOCATION_TABLE;
        Cursor cursor = myDatabase.rawQuery(query, null);
        // A fresh cursor sits before the first row, so moveToNext visits every row in turn. An
        // empty table gives an empty list, not null.
        while (cursor.moveToNext())
        {
            // Rows with isDeleted set are included; neither this method nor queryForAllCursor
            // filters on that column.
            results.add(parseFromCursor(cursor));
        }
        cursor.close();
        return results;
    }

    /**
     * Hands back the open cursor without closing it, so the caller must close it when done
     * reading.
     */
    public Cursor queryForAllCursor()
    {
        String query = "select * from " + LOCATION_TABLE;
        Cursor cursor = myDatabase.rawQuery(query, null);
        return cursor;
    }

    /**
     * Reads only the row the cursor is currently on; callers position the cursor first. Columns
     * are looked up by name, so the result does not depend on the column order of "select *".
     */
    private IVTLocation parseFromCursor(Cursor cursor)
    {
        IVTLocation location = new IVTLocation();

        location.rowID = cursor.getLong(cursor.getColumnIndex(ID));
        // Any stored value other than 1 reads as false, matching the 1 or 0 written by insert and
        // update.
        location.isDeleted = cursor.getInt(cursor.getColumnIndex(isDeleted)) == 1;
        location.cloudUUID = cursor.getString(cursor.getColumnIndex(cloudUUID));
        location.employeeCloseUUID = cursor.getString(cursor.getColumnIndex(employeeCloseUUID));
        location.employeeOpenUUID = cursor.getString(cursor.getColumnIndex(employeeOpenUUID));
        location.endTimestamp = cursor.getLong(cursor.getColumnIndex(endTimestamp));
        location.locationName = cursor.getString(cursor.getColumnIndex(locationName));
        location.locationType = cursor.getInt(cursor.getColumnIndex(locationType));
        location.startTimestamp = cursor.getLong(cursor.getColumnIndex(startTimestamp));
        location.syncTimestamp = cursor.getLong(cursor.getColumnIndex("DATABASE_TIMESTAMP"));
        location.notes = cursor.getString(cursor.getColumnIndex(notes));
        location.allocatedLocalSignatureFileName = cursor.getString(cursor.getColumnIndex(allocatedLocalSignatureFileName));
        location.allocatedS3SignatureFileName = cursor.getString(cursor.getColumnIndex(allocatedS3SignatureFileName));
        location.allocatedSignatureDate = cursor.getLong(cursor.getColumnIndex(allocatedSignatureDate));
        location.allocatedSignerName = cursor.getString(cursor.getColumnIndex(allocatedSignerName));
        location.pastDueTime = cursor.getLong(cursor.getColumnIndex(pastDueTime));
        location.hasPastDueReminder = cursor.getInt(cursor.getColumnIndex(hasPastDueReminder)) == 1;
        location.dispatchLatitude = cursor.getDouble(cursor.getColumnIndex(dispatchLatitude));
        location.dispatchLongitude = cursor.getDouble(cursor.getColumnIndex(dispatchLongitude));
        location.dispatchStreetAddress = cursor.getString(cursor.getColumnIndex(dispatchStreetAddress));
        location.isManualStreetAddress = cursor.getInt(cursor.getColumnIndex(isManualStreetAddress)) == 1;
        location.pickedUpS3SignatureFileName = cursor.getString(cursor.getColumnIndex(pickedUpS3SignatureFileName));
        location.pickedUpSignatureDate = cursor.getLong(cursor.getColumnIndex(pickedUpSignatureDate));
        location.pickedUpLocalSignatureFileName = cursor.getString(cursor.getColumnIndex(pickedUpLocalSignatureFileName));
        location.pickedUpSignerName = cursor.getString(cursor.getColumnIndex(pickedUpSignerName));

        return location;
    }

    /**
     * IF NOT EXISTS makes running this statement again harmless, so both onCreate and onUpgrade
     * can issue it. The DEFAULT values only fill columns a write leaves out, and insert and update
     * put every column except that insert omits _id.
     */
    public static final String createLocationTable = "CREATE TABLE IF NOT EXISTS EQUIPMENTLOCATION(" +
            "_id INTEGER NOT NULL," +
            "cloudUUID TEXT NOT NULL," +
            "isDeleted INTEGER NOT NULL," +
            "employeeCloseUUID TEXT," +
            "employeeOpenUUID TEXT," +
            "endTimestamp LONG NOT NULL DEFAULT '0'," +
            "locationName TEXT," +
            "locationType INTEGER NOT NULL DEFAULT '0'," +
            "startTimestamp LONG NOT NULL DEFAULT '0'," +
            "DATABASE_TIMESTAMP LONG NOT NULL DEFAULT '0'," +
            "notes TEXT," +
            "allocatedLocalSignatureFileName TEXT," +
            "allocatedS3SignatureFileName TEXT," +
            "allocatedSignatureDate LONG NOT NULL DEFAULT '0'," +
            "allocatedSignerName TEXT," +
            "pastDueTime LONG NOT NULL DEFAULT '0'," +
            "hasPastDueReminder INTEGER NOT NULL DEFAULT '0'," +
            "dispatchLatitude INTEGER NOT NULL DEFAULT '0'," +
            "dispatchLongitude INTEGER NOT NULL DEFAULT '0'," +
            "dispatchStreetAddress TEXT," +
            "isManualStreeAddress INTEGER NOT NULL DEFAULT '0'," +
            "pickedUpS3SignatureFileName TEXT," +
            "pickedUpSignatureDate TEXT," +
            "pickedUpSignerName TEXT," +
            "pickedUpLocalSignatureFileName TEXT, " +
            "PRIMARY KEY (_id)" + ");";

    /**
     * Creates the table only for schema version 25 or later; with a currentDBVersion of 24 nothing
     * is created.
     */
    public static void onCreate(SQLiteDatabase db, int currentDBVersion)
    {
        if (currentDBVersion >= 25)
        {
            db.execSQL(createLocationTable);
        }
    }

    /**
     * Runs the same create for any database older than version 25 without checking newVersion: an
     * upgrade from 24 to 26 creates the table, while one from 25 to 26 does nothing because the
     * table already exists.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 25)
        {
            db.execSQL(createLocationTable);
        }
    }
}
