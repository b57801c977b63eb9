package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Data source for the READER table, one row per reader, keyed by its FOREIGN_UUID.
 */
public class DataSourceReader extends SDBSyncableDataSource {
    // Instance variables
    private SQLiteDatabase myDatabase;

    // Initializer
    public DataSourceReader(SQLiteDatabase theDatabase) {
        this.myDatabase = theDatabase;
    }

    // Table Instance Variables
    public final static String TABLE_NAME = "READER";
    public final static String INSTALL_ID = "INSTALL_ID";
    public final static String READER_SERIAL = "READER_SERIAL";
    public final static String READER_FRIENDLY_NAME = "READER_FRIENDLY_NAME";
    public final static String CONNECT_TIME = "CONNECT_TIME";

    // Tables Creation Strings
    private static final String createReaderTable =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME 
        + "( "
            + "FOREIGN_UUID"            + " VARCHAR(40) NOT NULL UNIQUE, " 
       
            // Local Instance Variables
            + INSTALL_ID                + " VARCHAR(40) NOT NULL, "
            + READER_SERIAL             + " TEXT, "
            + READER_FRIENDLY_NAME      + " TEXT, "
            + CONNECT_TIME              + " LONG, "

            + "DATABASE_TIMESTAMP"      + " LONG, "
            
            + "PRIMARY KEY (FOREIGN_UUID)"
        + ");";

    // --- Database Method Functions ---

    /**
     * Inserts a new IVTReader record into the database.
     * @param theReader - Reader to be inserted into the database.
     * @return The row ID of the record added.
     * @throws android.database.sqlite.SQLiteConstraintException if there is a uniqueness constraint issue
     */
    public long insertObject(IVTReader theReader) {
        // insertOrThrow throws if FOREIGN_UUID is already present or if installId is null, because
        // INSTALL_ID is NOT NULL.
        ContentValues values = new ContentValues();
        
        // Required columns
        values.put("FOREIGN_UUID", theReader.cloudUUID);
        // These column names must match the ones parseObjectFromCursor reads back.
        values.put("DATABASE_TIMESTAMP", theReader.syncTimestamp);
        
        // Optional columns
        values.put(DataSourceReader.INSTALL_ID, theReader.installId);
        values.put(DataSourceReader.READER_SERIAL, theReader.readerSerial);
        values.put(DataSourceReader.READER_FRIENDLY_NAME, theReader.readerFriendlyName);
        values.put(DataSourceReader.CONNECT_TIME, theReader.connectTime);
        
        // Flush to database
        long rowID = this.myDatabase.insertOrThrow(TABLE_NAME, null, values);
        return rowID;
    }

    /**
     * Inserts or replaces the IVTReader record with the same CloudUUID.
     * @param theReader - Reader to be updated in the database.
     * @return The row ID of the record written.
     */
    public long updateObject(IVTReader theReader) {
        // All six columns are written every time, so a null field clears the stored value rather
        // than keeping it.
        ContentValues values = new ContentValues();

        // Required columns
        values.put("FOREIGN_UUID", theReader.cloudUUID);
        values.put("DATABASE_TIMESTAMP", theReader.syncTimestamp);
        
        // Optional columns
        values.put(DataSourceReader.INSTALL_ID, theReader.installId);
        values.put(DataSourceReader.READER_SERIAL, theReader.readerSerial);
        values.put(DataSourceReader.READER_FRIENDLY_NAME, theReader.readerFriendlyName);
        values.put(DataSourceReader.CONNECT_TIME, theReader.connectTime);

        // Flush to database
        long rowID = this.myDatabase.insertWithOnConflict(
        	    TABLE_NAME, 
        	    null, 
        	    values, 
        	    SQLiteDatabase.CONFLICT_REPLACE);
        // CONFLICT_REPLACE deletes any row with the same FOREIGN_UUID and inserts a new one, so
        // the returned row ID is that of the new row.
        return rowID;
    }
    
    /**
     * Returns null when no row matches. READER_SERIAL is not unique, and with no ORDER BY, which
     * match comes back is not defined.
     */
    public IVTReader getObjectWithReaderSerial(String readerSerial) {
        IVTReader reader = null;

        Cursor cursor = myDatabase.query(
            TABLE_NAME,                             // FROM this table
            null,                                   // SELECT *
            READER_SERIAL + "=?",        // WHERE THIS column
            new String[]{readerSerial},    // EQUALS this value
            null,                                   // No need for group by
            null,                                   // No need for having
            null,
            "1");                          // LIMIT 

        // Parse first (and only, since LIMIT 1) result from cursor
        if (cursor.moveToFirst()) {
            reader = parseObjectFromCursor(cursor);
        }
        cursor.close();
        return reader;
    }


    /**
     * Returns the IVTReader records selected by the unsynced-object query.
     * @param includeAll  - Passed on to the unsynced-object query
     * @param syncMinTimestamp - Sync timestamp passed on to the unsynced-object query
     * @return ArrayList<IVTReader> - A newly allocated ArrayList<IVTReader> of the matching records
     */
    public ArrayList<IVTReader> queryForObjectsNotSynced(boolean includeAll, long syncMinTimestamp) {
        ArrayList<IVTReader> readers = new ArrayList<IVTReader>();
        
        // The base class builds the whole statement, so rawQuery gets no bind arguments.
        String sqlExpression = getUnsyncedObjectSynctimestampQuery(includeAll, syncMinTimestamp, TABLE_NAME);
        Cursor cursor = this.myDatabase.rawQuery(sqlExpression, null);
        
        // Loop through all Rows and add to reader list
        while (cursor.moveToNext()) {
            IVTReader readerFromCursor = parseObjectFromCursor(cursor);
            readers.add(readerFromCursor);
        }
        cursor.close();

        // This is empty, never null, when nothing matches.
        return readers;
    }


    /**
     * The cursor must be on a row holding all six READER columns.
     */
    public IVTReader parseObjectFromCursor(Cursor theCursor) {
        String cloudUUID = theCursor.getString(
            theCursor.getColumnIndex("FOREIGN_UUID"));
        long syncTimestamp = theCursor.getLong(
        	theCursor.getColumnIndex("DATABASE_TIMESTAMP"));
        String installID = theCursor.getString(
            theCursor.getColumnIndex(INSTALL_ID));
        String readerSerial = theCursor.getString(
            theCursor.getColumnIndex(READER_SERIAL));
        String readerFriendlyName = theCursor.getString(
            theCursor.getColumnIndex(READER_FRIENDLY_NAME));
        long connectTime = theCursor.getLong(
        		theCursor.getColumnIndex(CONNECT_TIME));

        IVTReader theReader = new IVTReader(
        		cloudUUID, 
        		syncTimestamp, 
        		installID, 
        		readerSerial, 
        		readerFriendlyName, 
        		connectTime);

        return theReader;
    }

    // --- SQL Table Creation and Update
    public static void onCreate(SQLiteDatabase db, int newVersion) {
        // The READER table is created here only when newVersion is at least 22, and in onUpgrade
        // only when oldVersion is below 22. IF NOT EXISTS makes running it again harmless.
        if (newVersion >= 22) {
            db.execSQL(DataSourceReader.createReaderTable);
        }
    }
    
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 22) {
            db.execSQL(DataSourceReader.createReaderTable);
        }
    }
}
