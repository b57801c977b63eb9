/*
 * Stores and reads the links between tags and jobs in the TAG_IN_JOB SQLite table. Each link
 * carries start and end times, UUIDs, a sync timestamp, a pickup employee and a clean flag. Schema
 * strings for several database versions feed the static onCreate and onUpgrade, which decide which
 * columns and indexes exist. Instance methods work on the database given to the constructor. Three
 * writers turn an IVTagInJob into ContentValues, each with its own conflict handling. Readers turn
 * rows back into IVTagInJob objects through a shared parser, or hand back raw cursors. Every
 * writer and parser touches the pickup and IS_CLEAN columns, so they need the version 12 schema.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DataSourceTagInJob extends SDBSyncableDataSource
{
    // Database table
    public final static String TIJTABLE = "TAG_IN_JOB";
    /**
     * Local row ids of the JOB and TAG rows. Together they form the primary key, so a tag can be
     * linked to a given job at most once.
     */
    public final static String TIJJOBID = "TIJJOBID";
    public final static String TIJTAGID = "TIJTAGID";
    public final static String TIJSTARTDATE = "TIJ_START";
    public final static String TIJENDDATE = "TIJ_END";
    /**
     * These columns identify the link and its tag and job by FOREIGN_UUID values rather than local
     * row ids. All three are NOT NULL, and TIJ_UUID must also be unique across the table.
     */
    public final static String TIJ_TAG_UUID = "FOREIGN_TAG_UUID";
    public final static String TIJ_JOB_UUID= "FOREIGN_JOB_UUID";
    public final static String TIJ_UUID = "FOREIGN_UUID";

    /**
     * The pickup columns exist only from schema version 10 on. When they are added later by ALTER,
     * their defaults 'N/A' and '-1' fill the rows already stored.
     */
    public final static String PICKUP_EMPLOYEE_UUID = "PICKUP_EMPLOYEE_UUID";
    public final static String PICKUP_EMPLOYEE_NAME = "PICKUP_EMPLOYEE_NAME";


    /**
     * Schema for versions below 10. ON DELETE CASCADE on both id references removes a link when
     * its job or tag row is deleted. The UUID references also cascade updates, so a changed
     * FOREIGN_UUID in TAG or JOB is rewritten here.
     */
    private final static String createTagInJobTable = "CREATE TABLE IF NOT EXISTS "
            + TIJTABLE
            + "("
            + TIJJOBID + " INTEGER CONSTRAINT FK_TIJJOBID REFERENCES "
            + "JOB"
            + "("
            + "_id"
            + ") ON DELETE CASCADE, "
            + TIJTAGID + " INTEGER CONSTRAINT FK_TIJTAGID REFERENCES "
            + "TAG"
            + "("
            + "_id"
            + ") ON DELETE CASCADE, "
            + TIJSTARTDATE + " LONG, "
            + TIJENDDATE + " LONG, "
            + "DATABASE_TIMESTAMP" + " LONG, "
            + TIJ_UUID + " TEXT NOT NULL UNIQUE" + ", "
            + TIJ_TAG_UUID + " TEXT NOT NULL CONSTRAINT FK_TIJTAGUUID" + " REFERENCES "
            + "TAG"
            + "("
            + "FOREIGN_UUID"
            + ") ON DELETE CASCADE ON UPDATE CASCADE, "
            + TIJ_JOB_UUID + " TEXT NOT NULL CONSTRAINT FK_TIJJOBUUID" + " REFERENCES "
            + "JOB"
            + "("
            + "FOREIGN_UUID"
            + ") ON DELETE CASCADE ON UPDATE CASCADE, "

            // Primary key
            + "PRIMARY KEY ("
            + TIJJOBID
            + ", "
            + TIJTAGID
            + ")"
            + ");";
    /**
     * The indexes are built only for version 17 and up, by onCreate or onUpgrade. They have no IF
     * NOT EXISTS, so each must run once per database.
     */
    public final static String createRelationIndex = "CREATE INDEX tijRelationUUIDIndex on " + TIJTABLE + " (" + TIJ_TAG_UUID + ", " + TIJ_JOB_UUID + ")";
    public final static String createUUIDIndex = "CREATE INDEX tijUUIDIndex on " + TIJTABLE + " (" + TIJ_UUID + ")";

    /**
     * Schema for versions 10 and 11: the base columns plus the two pickup columns.
     */
    private final static String createTagInJobTable10 = "CREATE TABLE IF NOT EXISTS "
            + TIJTABLE
            + "("
            + TIJJOBID + " INTEGER CONSTRAINT FK_TIJJOBID REFERENCES "
            + "JOB"
            + "("
            + "_id"
            + ") ON DELETE CASCADE, "
            + TIJTAGID + " INTEGER CONSTRAINT FK_TIJTAGID REFERENCES "
            + "TAG"
            + "("
            + "_id"
            + ") ON DELETE CASCADE, "
            + TIJSTARTDATE + " LONG, "
            + TIJENDDATE + " LONG, "
            + "DATABASE_TIMESTAMP" + " LONG, "
            + TIJ_UUID + " TEXT NOT NULL UNIQUE" + ", "
            + TIJ_TAG_UUID + " TEXT NOT NULL CONSTRAINT FK_TIJTAGUUID" + " REFERENCES "
            + "TAG"
            + "("
            + "FOREIGN_UUID"
            + ") ON DELETE CASCADE ON UPDATE CASCADE, "
            + TIJ_JOB_UUID + " TEXT NOT NULL CONSTRAINT FK_TIJJOBUUID" + " REFERENCES "
            + "JOB"
            + "("
            + "FOREIGN_UUID"
            + ") ON DELETE CASCADE ON UPDATE CASCADE,"
            + PICKUP_EMPLOYEE_NAME + " TEXT NOT NULL DEFAULT 'N/A',"
            + PICKUP_EMPLOYEE_UUID + " TEXT NOT NULL DEFAULT '-1', "

            // Primary key
            + "PRIMARY KEY ("
            + TIJJOBID
            + ", "
            + TIJTAGID
            + ")"
            + ");";

    /**
     * Schema for version 12 and up, which adds IS_CLEAN as an integer 0 or 1 defaulting to 0.
     */
    private final static String createTagInJobTable12 = "CREATE TABLE IF NOT EXISTS "
            + TIJTABLE
            + "("
            + TIJJOBID + " INTEGER CONSTRAINT FK_TIJJOBID REFERENCES "
            + "JOB"
            + "("
            + "_id"
            + ") ON DELETE CASCADE, "
            + TIJTAGID + " INTEGER CONSTRAINT FK_TIJTAGID REFERENCES "
            + "TAG"
            + "("
            + "_id"
            + ") ON DELETE CASCADE, "
            + TIJSTARTDATE + " LONG, "
            + TIJENDDATE + " LONG, "
            + "DATABASE_TIMESTAMP" + " LONG, "
            + TIJ_UUID + " TEXT NOT NULL UNIQUE" + ", "
            + TIJ_TAG_UUID + " TEXT NOT NULL CONSTRAINT FK_TIJTAGUUID" + " REFERENCES "
            + "TAG"
            + "("
            + "FOREIGN_UUID"
            + ") ON DELETE CASCADE ON UPDATE CASCADE, "
            + TIJ_JOB_UUID + " TEXT NOT NULL CONSTRAINT FK_TIJJOBUUID" + " REFERENCES "
            + "JOB"
            + "("
            + "FOREIGN_UUID"
            + ") ON DELETE CASCADE ON UPDATE CASCADE,"
            + PICKUP_EMPLOYEE_NAME + " TEXT NOT NULL DEFAULT 'N/A',"
            + PICKUP_EMPLOYEE_UUID + " TEXT NOT NULL DEFAULT '-1',"
            + "IS_CLEAN INT NOT NULL DEFAULT '0', "

            // Primary key
            + "PRIMARY KEY ("
            + TIJJOBID
            + ", "
            + TIJTAGID
            + ")"
            + ");";

    /**
     * ALTER statements used by onUpgrade. SQLite needs a default when adding a NOT NULL column,
     * and rows already stored take that default.
     */
    private final static String upgradeTIJTableTo10 = "ALTER TABLE "
            + TIJTABLE
            + " ADD "
            + PICKUP_EMPLOYEE_NAME
            + " TEXT NOT NULL DEFAULT 'N/A'";

    public final static String upgradeTIJTableTo10Extra1 = "ALTER TABLE "
            + TIJTABLE
            + " ADD "
            + PICKUP_EMPLOYEE_UUID
            + " TEXT NOT NULL DEFAULT '-1'";

    public final static String upgradeTIJTableTo12 = "ALTER TABLE "
            + TIJTABLE
            + " ADD "
            + "IS_CLEAN"
            + " INT NOT NULL DEFAULT '0'";

    /**
     * The caller owns this handle; nothing here opens or closes it.
     */
    private SQLiteDatabase myDatabase;

    public DataSourceTagInJob (SQLiteDatabase database)
    {
        myDatabase = database;
    }

    /**
     * insertOrThrow raises an SQLException when the row breaks a constraint, such as a repeated
     * job/tag pair or a duplicate TIJ_UUID. On success it returns the new rowid.
     */
    public long insertTagInJob (IVTagInJob aTIJ)
    {
        ContentValues insertValues = new ContentValues();

        insertValues.put(TIJTAGID, aTIJ.tagRowId);
        insertValues.put(TIJJOBID, aTIJ.jobRowId);
        insertValues.put(TIJSTARTDATE, aTIJ.startDate);
        insertValues.put(TIJENDDATE, aTIJ.endDate);
        insertValues.put(TIJ_TAG_UUID, aTIJ.foreignTagUUID);
        insertValues.put(TIJ_JOB_UUID, aTIJ.foreignJobUUID);
        insertValues.put(TIJ_UUID, aTIJ.cloudUUID);
        insertValues.put("DATABASE_TIMESTAMP", aTIJ.syncTimestamp);
        insertValues.put(PICKUP_EMPLOYEE_NAME, aTIJ.pickedUpEmployeeName);
        insertValues.put(PICKUP_EMPLOYEE_UUID, aTIJ.pickedUpEmployeeUUID);
        // The Boolean is stored as 1 or 0, which the parsers read back by comparing with 1.
        insertValues.put("IS_CLEAN", aTIJ.isClean);

        return myDatabase.insertOrThrow(TIJTABLE, null, insertValues);
    }

    /**
     * Writes the same values, but on a constraint clash the stored row is kept unchanged and no
     * exception is raised.
     */
    public long insertTagInJobOrIgnore (IVTagInJob aTIJ)
    {
        ContentValues insertValues = new ContentValues();

        insertValues.put(TIJTAGID, aTIJ.tagRowId);
        insertValues.put(TIJJOBID, aTIJ.jobRowId);
        insertValues.put(TIJSTARTDATE, aTIJ.startDate);
        insertValues.put(TIJENDDATE, aTIJ.endDate);
        insertValues.put(TIJ_TAG_UUID, aTIJ.foreignTagUUID);
        insertValues.put(TIJ_JOB_UUID, aTIJ.foreignJobUUID);
        insertValues.put(TIJ_UUID, aTIJ.cloudUUID);
        insertValues.put("DATABASE_TIMESTAMP", aTIJ.syncTimestamp);
        insertValues.put(PICKUP_EMPLOYEE_NAME, aTIJ.pickedUpEmployeeName);
        insertValues.put(PICKUP_EMPLOYEE_UUID, aTIJ.pickedUpEmployeeUUID);
        insertValues.put("IS_CLEAN", aTIJ.isClean);

        return myDatabase.insertWithOnConflict(TIJTABLE, null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Works as an upsert through CONFLICT_REPLACE: a row clashing on the job/tag key or on
     * TIJ_UUID is deleted before this one is inserted. For example, if job 3 and tag 7 are already
     * linked, calling this with job 3, tag 7 and a new end date replaces the whole row. If nothing
     * clashes, a new row is added.
     */
    public long updateTagInJob (IVTagInJob aTIJ)
    {
        ContentValues insertValues = new ContentValues();

        insertValues.put(TIJTAGID, aTIJ.tagRowId);
        insertValues.put(TIJJOBID, aTIJ.jobRowId);
        insertValues.put(TIJSTARTDATE, aTIJ.startDate);
        insertValues.put(TIJENDDATE, aTIJ.endDate);
        insertValues.put(TIJ_TAG_UUID, aTIJ.foreignTagUUID);
        insertValues.put(TIJ_JOB_UUID, aTIJ.foreignJobUUID);
        insertValues.put(TIJ_UUID, aTIJ.cloudUUID);
        insertValues.put("DATABASE_TIMESTAMP", aTIJ.syncTimestamp);
        insertValues.put(PICKUP_EMPLOYEE_NAME, aTIJ.pickedUpEmployeeName);
        insertValues.put(PICKUP_EMPLOYEE_UUID, aTIJ.pickedUpEmployeeUUID);
        insertValues.put("IS_CLEAN", aTIJ.isClean);

        return myDatabase.insertWithOnConflict(TIJTABLE, null, insertValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Matches on the two local row ids only; the UUID fields of aTIJ play no part. Returns the
     * number of rows removed, which is 0 when no such link exists.
     */
    public int deleteTagInJob (IVTagInJob aTIJ)
    {
        String[] args = new String[] {String.valueOf(aTIJ.tagRowId), String.valueOf(aTIJ.jobRowId)};
        return myDatabase.delete(DataSourceTagInJob.TIJTABLE, "TIJTAGID = ? and TIJJOBID =? ", args);
    }

    /**
     * Takes the first matching row only and returns null when nothing matches. The cursor is
     * closed before returning.
     */
    public IVTagInJob queryForTagInJobByForeignUUIDs (String tagForeignUUID, String jobForeignUUID)
    {
        Cursor aTIJCursor = myDatabase.query(DataSourceTagInJob.TIJTABLE, null, TIJ_TAG_UUID + " = ? AND " + TIJ_JOB_UUID + " = ?", new String[] {tagForeignUUID, jobForeignUUID}, null, null, null);

        IVTagInJob aTIJ = null;
        if (aTIJCursor.moveToFirst()) {
            aTIJ = parseTagInJobFromCursor(aTIJCursor);
        }
        aTIJCursor.close();

        return aTIJ;
    }

    /**
     * Returns an empty list when no link references the tag UUID.
     */
    public ArrayList<IVTagInJob> queryForTagsInJobsByTagUUID (String tagUUID)
    {
        Cursor allTIJCursor = myDatabase.query(DataSourceTagInJob.TIJTABLE, null, TIJ_TAG_UUID + " = ? ", new String[] {tagUUID}, null, null, null);
        ArrayList<IVTagInJob> allTagsInJobs = new ArrayList<IVTagInJob>();

        while (allTIJCursor.moveToNext()) {
            allTagsInJobs.add(parseTagInJobFromCursor(allTIJCursor));
        }
        allTIJCursor.close();

        return allTagsInJobs;
    }

    /**
     * The caller must close the returned cursor.
     */
    public Cursor queryForAllTagsInJobsCursor()
    {
        String queryTagsInJobs = "select * from " + TIJTABLE;
        return myDatabase.rawQuery(queryTagsInJobs, null);
    }

    /**
     * The SQL comes from the inherited helper, built for this table from the two arguments. The
     * caller closes the cursor.
     */
    public Cursor queryForTagsInJobsNotSynced (boolean includeAll, long lastSyncTimestamp)
    {
        String unsyncedQuery = getUnsyncedObjectSynctimestampQuery(includeAll, lastSyncTimestamp, TIJTABLE);
        return myDatabase.rawQuery(unsyncedQuery, null);
    }

    public ArrayList<IVTagInJob> queryForTagsInJob (IVJob aJob)
    {
        ArrayList<IVTagInJob> allTIJ = new ArrayList<IVTagInJob>();

        // The numeric rowId is placed straight into the SQL text instead of being bound as an
        // argument.
        String query = "select * from " + TIJTABLE + " where " + TIJJOBID + " = " + aJob.rowId;
        Cursor allTIJCursor = myDatabase.rawQuery(query, null);

        while (allTIJCursor.moveToNext())
        {
            IVTagInJob aTIJ = parseTagInJobFromCursor(allTIJCursor);
            allTIJ.add(aTIJ);
        }
        allTIJCursor.close();
        return allTIJ;
    }

    /**
     * Uses the same filter as queryForTagsInJob but leaves iterating and closing the cursor to the
     * caller.
     */
    public Cursor queryForTagsInJobCursor (IVJob aJob)
    {
        String query = "select * from " + TIJTABLE + " where " + TIJJOBID + " = " + aJob.rowId;
        return myDatabase.rawQuery(query, null);
    }

    public ArrayList<IVTagInJob> queryForTagsInJobByRFID (String rfid)
    {
        // Joins JOB and TAG on their local row ids and matches TAG.TAG_ID against rfid. It keeps
        // only links whose end is not after their start. Selecting TAG_IN_JOB.* returns only this
        // table's columns, which are the ones the parser looks up.
        final String createdViewQuery = "select " + DataSourceTagInJob.TIJTABLE + ".* from " + "JOB" + ", " + DataSourceTagInJob.TIJTABLE + ", " + "TAG" + " where " + DataSourceTagInJob.TIJJOBID + " = " + "JOB" + "." + "_id" + " and " + DataSourceTagInJob.TIJTAGID + " = " + "TAG" + "." + "_id" + " AND " + "TAG_ID" + " = ? and " + DataSourceTagInJob.TIJENDDATE + " <= " + DataSourceTagInJob.TIJSTARTDATE;
        ArrayList<IVTagInJob> allTIJ = new ArrayList<IVTagInJob>();

        Cursor allTIJCursor = myDatabase.rawQuery(createdViewQuery, new String[] {String.valueOf(rfid)});

        while (allTIJCursor.moveToNext())
        {
            IVTagInJob aTIJ = parseTagInJobFromCursor(allTIJCursor);
            allTIJ.add(aTIJ);
        }
        allTIJCursor.close();
        return allTIJ;
    }

    // Tags in the job whose end date is not after their start date.
    public ArrayList<IVTagInJob> queryForAllTagsInJobNotRemoved (IVJob aJob)
    {
        ArrayList<IVTagInJob> allTIJ = new ArrayList<IVTagInJob>();

        // Example: start 1000 with end 0 is kept, start 1000 with end 1500 is dropped, and equal
        // values are kept.
        String queryTagsInJob = "select * from " + TIJTABLE + " where " + TIJJOBID + " = " + aJob.rowId + " AND " + TIJENDDATE + " <= " + TIJSTARTDATE;
        Cursor allTIJCursor = myDatabase.rawQuery(queryTagsInJob, null);

        while (allTIJCursor.moveToNext())
        {
            IVTagInJob aTIJ = parseTagInJobFromCursor(allTIJCursor);
            allTIJ.add(aTIJ);
        }
        allTIJCursor.close();
        return allTIJ;
    }

    /**
     * Reads the cursor's current row without moving it. Columns are found by name, so column order
     * does not matter, but a cursor lacking any of these columns cannot be parsed.
     */
    private IVTagInJob parseTagInJobFromCursor (Cursor cursor)
    {
        long tagId = cursor.getLong(cursor.getColumnIndex(TIJTAGID));
        long jobId = cursor.getLong(cursor.getColumnIndex(TIJJOBID));
        long startDate = cursor.getLong(cursor.getColumnIndex(TIJSTARTDATE));
        long endDate = cursor.getLong(cursor.getColumnIndex(TIJENDDATE));
        String tagForeignUUID = cursor.getString(cursor.getColumnIndex(DataSourceTagInJob.TIJ_TAG_UUID));
        String jobForeignUUID = cursor.getString(cursor.getColumnIndex(DataSourceTagInJob.TIJ_JOB_UUID));
        String tijUuid = cursor.getString(cursor.getColumnIndex(DataSourceTagInJob.TIJ_UUID));
        long syncTimeStamp = cursor.getLong(cursor.getColumnIndex("DATABASE_TIMESTAMP"));

        IVTagInJob aTIJ = new IVTagInJob(tijUuid, syncTimeStamp, tagId, jobId, startDate, endDate, tagForeignUUID, jobForeignUUID);
        aTIJ.pickedUpEmployeeName = cursor.getString(cursor.getColumnIndex(DataSourceTagInJob.PICKUP_EMPLOYEE_NAME));
        aTIJ.pickedUpEmployeeUUID = cursor.getString(cursor.getColumnIndex(DataSourceTagInJob.PICKUP_EMPLOYEE_UUID));
        // Any stored value other than 1 reads as false.
        aTIJ.isClean = cursor.getInt(cursor.getColumnIndex("IS_CLEAN")) == 1 ? true : false;

        return aTIJ;
    }

    /**
     * Appends up to maxRows rows to the caller's list, starting after the cursor's current
     * position, so repeated calls page through one cursor. For example, with maxRows 50 and 120
     * rows, three calls add 50, 50 and then 20.
     */
    public void parseTagInJobsFromCursor (Cursor aCursor, ArrayList<IVTagInJob> allTIJ, int maxRows)
    {
        int counter = 0;
        // The counter is tested first, so reaching the limit stops before moveToNext and no row is
        // skipped between batches. A maxRows of 0 or less adds nothing and leaves the cursor where
        // it was.
        while ( (counter < maxRows) && (aCursor.moveToNext()) )
        {
            // Placeholder values that every field assignment below replaces.
            IVTagInJob aTIJ = new IVTagInJob("", 0, -1, -1, 0, 0, "", "");
            aTIJ.tagRowId = aCursor.getLong(aCursor.getColumnIndex(TIJTAGID));
            aTIJ.jobRowId = aCursor.getLong(aCursor.getColumnIndex(TIJJOBID));
            aTIJ.startDate = aCursor.getLong(aCursor.getColumnIndex(TIJSTARTDATE));
            aTIJ.endDate = aCursor.getLong(aCursor.getColumnIndex(TIJENDDATE));
            aTIJ.foreignTagUUID = aCursor.getString(aCursor.getColumnIndex(DataSourceTagInJob.TIJ_TAG_UUID));
            aTIJ.foreignJobUUID = aCursor.getString(aCursor.getColumnIndex(DataSourceTagInJob.TIJ_JOB_UUID));
            aTIJ.cloudUUID = aCursor.getString(aCursor.getColumnIndex(DataSourceTagInJob.TIJ_UUID));
            aTIJ.syncTimestamp = aCursor.getLong(aCursor.getColumnIndex("DATABASE_TIMESTAMP"));

            aTIJ.pickedUpEmployeeName = aCursor.getString(aCursor.getColumnIndex(DataSourceTagInJob.PICKUP_EMPLOYEE_NAME));
            aTIJ.pickedUpEmployeeUUID = aCursor.getString(aCursor.getColumnIndex(DataSourceTagInJob.PICKUP_EMPLOYEE_UUID));
            aTIJ.isClean = aCursor.getInt(aCursor.getColumnIndex("IS_CLEAN")) == 1 ? true : false;
            allTIJ.add(aTIJ);
            counter ++;
        }
    }

    /**
     * Builds the table straight into the shape of currentVersion. For example, 11 gets the pickup
     * columns without IS_CLEAN, 15 gets IS_CLEAN without indexes, and 17 or more gets the full
     * table plus both indexes.
     */
    public static void onCreate(SQLiteDatabase database, int currentVersion) {
        if(currentVersion < 10)
            database.execSQL(DataSourceTagInJob.createTagInJobTable);
        else if(currentVersion < 12)
            database.execSQL(createTagInJobTable10);
        else if (currentVersion < 17)
            database.execSQL(createTagInJobTable12);
        else{
            database.execSQL(createTagInJobTable12);
            database.execSQL(DataSourceTagInJob.createRelationIndex);
            database.execSQL(DataSourceTagInJob.createUUIDIndex);
        }
    }

    /**
     * The steps are cumulative and applied in version order, so each ALTER runs before the later
     * ones. For example, oldVersion 9 runs all five statements, oldVersion 12 runs only the two
     * index statements, and oldVersion 17 or more runs nothing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 10) {
            database.execSQL(DataSourceTagInJob.upgradeTIJTableTo10);
            database.execSQL(DataSourceTagInJob.upgradeTIJTableTo10Extra1);
        }
        if (oldVersion < 12) {
            database.execSQL(DataSourceTagInJob.upgradeTIJTableTo12);
        }

        if (oldVersion < 17) {
            database.execSQL(DataSourceTagInJob.createRelationIndex);
            database.execSQL(DataSourceTagInJob.createUUIDIndex);
        }
    }
}
