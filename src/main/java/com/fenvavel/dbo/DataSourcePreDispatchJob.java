/*
 * Keeps pre-dispatch job records in the PREDISPATCHJOB SQLite table and converts rows to
 * IVTPreDispatchJob objects. The writes put every column into ContentValues. Reads map rows with
 * parseJobFromCursor, or with parsePreDispatchJobsFromCursor when the caller pages through a
 * cursor it owns. INTEGRATION_ID and FOREIGN_UUID are both NOT NULL UNIQUE, which decides how the
 * ignore and replace writes behave. onCreate and onUpgrade choose among four table shapes by
 * schema version, so a new column needs both a CREATE variant and a matching ALTER step.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DataSourcePreDispatchJob extends SDBSyncableDataSource
{
	public static final String PREDISPATCHJOBTABLE = "PREDISPATCHJOB";
	
	public static final String ID = "_id";
	public static final String INTEGRATION_ID = "INTEGRATION_ID";
	public static final String JOBNAME = "JOB_NAME"; 
	public static final String JOB_NUMBER = "JOB_NUMBER";
	public static final String JOB_ASSIGNED = "JOB_ASSIGNED";
	
	public static final String JOB_ADDRESS = "JOB_ADDRESS";
	public static final String CREATED_TIME = "CREATED_TIME";
	public static final String JOB_UUID = "JOB_UUID";
	
	/**
	 * IS_CLEAN is added with default 0, so rows from before the upgrade read back as not clean.
	 */
	public static final String upgradeTableTo12 = "ALTER TABLE " 
			+ PREDISPATCHJOBTABLE + " ADD " + "IS_CLEAN" 
				+ " INT NOT NULL DEFAULT '0'";
 
	
	/**
	 * Version 18 uses two statements, this one and upgradeTableTo18Extra1, because SQLite's ALTER
	 * TABLE ADD adds a single column per statement.
	 */
	public static final String upgradeTableTo18 = "ALTER TABLE " 
			+ PREDISPATCHJOBTABLE + " ADD " + JOB_ADDRESS 
			+ " TEXT";
	
	public static final String upgradeTableTo18Extra1 = "ALTER TABLE " 
			+ PREDISPATCHJOBTABLE + " ADD " + CREATED_TIME 
			+ " LONG NOT NULL DEFAULT '0'";
	
	public static final String upgradeTableTo20 = "ALTER TABLE " 
			+ PREDISPATCHJOBTABLE + " ADD " + JOB_UUID 
			+ " TEXT";
	
	/**
	 * Shape for versions 12 to 17: the base table plus IS_CLEAN.
	 */
	private static final String createPreDispatchJobTable12 = "CREATE TABLE IF NOT EXISTS " 
			+ PREDISPATCHJOBTABLE 
			+ "(" 
			+ ID
			+ " INTEGER NOT NULL," 
			+ INTEGRATION_ID 
				+ " TEXT NOT NULL UNIQUE,"
			+ JOBNAME 
				+ " TEXT,"
			+ JOB_NUMBER 
				+ " TEXT,"
			+ JOB_ASSIGNED 
				+ " INT,"
			+ "DATABASE_TIMESTAMP" 
				+ " LONG," 
			+ "FOREIGN_UUID" 
				+ " TEXT NOT NULL UNIQUE," 
				+ "IS_CLEAN"
					+ " INT NOT NULL DEFAULT '0', PRIMARY KEY ("
			+ ID + "));";

	/**
	 * Base shape for version 11, also created first when upgrading from below 11; it lacks
	 * IS_CLEAN, JOB_ADDRESS, CREATED_TIME and JOB_UUID.
	 */
	private static final String createPreDispatchJobTable = "CREATE TABLE IF NOT EXISTS " 
			+ PREDISPATCHJOBTABLE 
			+ "(" 
			+ ID
			+ " INTEGER NOT NULL," 
			+ INTEGRATION_ID 
				+ " TEXT NOT NULL UNIQUE,"
			+ JOBNAME 
				+ " TEXT,"
			+ JOB_NUMBER 
				+ " TEXT,"
			+ JOB_ASSIGNED 
				+ " INT,"
			+ "DATABASE_TIMESTAMP" 
				+ " LONG," 
			+ "FOREIGN_UUID" 
				+ " TEXT NOT NULL UNIQUE," 
					+ " PRIMARY KEY ("
			+ ID + "));";

	/**
	 * Shape for versions 18 and 19, adding JOB_ADDRESS and CREATED_TIME.
	 */
	public static final String createPreDispatchJobTable18 = "CREATE TABLE IF NOT EXISTS " 
			+ PREDISPATCHJOBTABLE 
			+ "(" 
			+ ID
			+ " INTEGER NOT NULL," 
			+ INTEGRATION_ID 
				+ " TEXT NOT NULL UNIQUE,"
			+ JOBNAME 
				+ " TEXT,"
			+ JOB_NUMBER 
				+ " TEXT,"
			+ JOB_ASSIGNED 
				+ " INT,"
			+ "DATABASE_TIMESTAMP" 
				+ " LONG," 
			+ "FOREIGN_UUID" 
				+ " TEXT NOT NULL UNIQUE," 
				+ "IS_CLEAN"
					+ " INT NOT NULL DEFAULT '0',"
				+ JOB_ADDRESS
					+ " TEXT,"
				+ CREATED_TIME
					+ " LONG NOT NULL DEFAULT '0', " 
					+ " PRIMARY KEY ("
			+ ID + "));";
	
	/**
	 * Shape for version 20 and later; it holds every column that the parse methods read.
	 */
	public static final String createPreDispatchJobTable20 = "CREATE TABLE IF NOT EXISTS " 
			+ PREDISPATCHJOBTABLE 
			+ "(" 
			+ ID
			+ " INTEGER NOT NULL," 
			+ INTEGRATION_ID 
				+ " TEXT NOT NULL UNIQUE,"
			+ JOBNAME 
				+ " TEXT,"
			+ JOB_NUMBER 
				+ " TEXT,"
			+ JOB_ASSIGNED 
				+ " INT,"
			+ "DATABASE_TIMESTAMP" 
				+ " LONG," 
			+ "FOREIGN_UUID" 
				+ " TEXT NOT NULL UNIQUE," 
				+ "IS_CLEAN"
					+ " INT NOT NULL DEFAULT '0',"
				+ JOB_ADDRESS
					+ " TEXT,"
				+ CREATED_TIME
					+ " LONG NOT NULL DEFAULT '0', " 
				+ JOB_UUID
					+ " TEXT, " 
					+ " PRIMARY KEY ("
			+ ID + "));";

	private SQLiteDatabase myDatabase;
	
	public DataSourcePreDispatchJob(SQLiteDatabase database){
		myDatabase = database;
	}


	/**
	 * With CONFLICT_IGNORE, nothing is inserted and -1 is returned when INTEGRATION_ID or
	 * FOREIGN_UUID is already stored, or when integrationID or cloudUUID is null. isClean is
	 * stored as 1 or 0, which the parse methods read back with == 1.
	 */
	public long insertJobOrIgnore(IVTPreDispatchJob preDispatchJob){
		ContentValues values = new ContentValues();
		
		// id is autoincrement so we don't need to set the id
		values.put(INTEGRATION_ID, preDispatchJob.integrationID);
		values.put(JOBNAME, preDispatchJob.jobName);
		values.put (JOB_NUMBER, preDispatchJob.jobNumber);
		values.put(JOB_ASSIGNED, preDispatchJob.hasJobBeenAssigned);
		values.put("FOREIGN_UUID", preDispatchJob.cloudUUID);
		values.put("DATABASE_TIMESTAMP", preDispatchJob.syncTimestamp);
		
		values.put("IS_CLEAN", preDispatchJob.isClean);
		values.put(JOB_ADDRESS, preDispatchJob.jobAddress);
		values.put(CREATED_TIME, preDispatchJob.created);
		values.put(JOB_UUID, preDispatchJob.jobUUID);

		// insert the row and return the rowId
		return myDatabase.insertWithOnConflict(PREDISPATCHJOBTABLE, 
				null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * REPLACE deletes every stored row that conflicts with the new one before inserting it. That
	 * means the row with this _id, and also any other row holding the same INTEGRATION_ID or
	 * FOREIGN_UUID. For example, writing row 5 with a cloudUUID already on row 9 removes row 9 and
	 * leaves the new row 5. Returns the row ID, or -1 on error.
	 */
	public long updateJob(IVTPreDispatchJob preDispatchJob){
		ContentValues values = new ContentValues();
		
		values.put(ID, preDispatchJob.rowId);
		values.put(INTEGRATION_ID, preDispatchJob.integrationID);
		values.put(JOBNAME, preDispatchJob.jobName);
		values.put (JOB_NUMBER, preDispatchJob.jobNumber);
		values.put(JOB_ASSIGNED, preDispatchJob.hasJobBeenAssigned);
		values.put("FOREIGN_UUID", preDispatchJob.cloudUUID);
		values.put("DATABASE_TIMESTAMP", preDispatchJob.syncTimestamp);
		
		values.put("IS_CLEAN", preDispatchJob.isClean);
		values.put(JOB_ADDRESS, preDispatchJob.jobAddress);
		values.put(CREATED_TIME, preDispatchJob.created);
		values.put(JOB_UUID, preDispatchJob.jobUUID);

		// insert or replace the row and return the rowId
		return myDatabase.insertWithOnConflict(PREDISPATCHJOBTABLE, 
				null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * _id is the key, so the result is 1 when the row existed and 0 otherwise.
	 */
	public int deleteJob(IVTPreDispatchJob preDispatchJob){
		return myDatabase.delete(PREDISPATCHJOBTABLE,
				ID + " = ?",
				new String[] {String.valueOf(preDispatchJob.rowId)});//row id of the 
																	//job to delete
	}

	public IVTPreDispatchJob queryForJob(long jobId){
		
		IVTPreDispatchJob job = null;
		
		// jobId is a long joined into the SQL text; null is returned when no row has that _id.
		final String selectPreDispatchJobQuery = "select * from " + PREDISPATCHJOBTABLE 
				+ " where " + ID + " = " + jobId;
		final Cursor c = myDatabase.rawQuery(selectPreDispatchJobQuery, null);
		// test if the query returned a result
		if (c.moveToFirst()){
			
			job = parseJobFromCursor(c);
		}
		// else return null
		c.close();
		
		return job;
	}
	
	public IVTPreDispatchJob queryForJobByUUID(String uuid){
		
		IVTPreDispatchJob job = null;
		
		// FOREIGN_UUID is UNIQUE, so at most one row matches. A null uuid becomes the text "null"
		// through String.valueOf.
		final String selectPreDispatchJobQuery = "select * from " 
				+ PREDISPATCHJOBTABLE 
				+ " where " + "FOREIGN_UUID" + " = " 
				+ "?";
		final Cursor c = myDatabase.rawQuery(selectPreDispatchJobQuery,
				new String[] {String.valueOf(uuid)});
		// test if the query returned a result
		if (c.moveToFirst()){
			
			job = parseJobFromCursor(c);
		}
		// else return null
		c.close();
		
		return job;
	}
	
	/**
	 * Needs a cursor carrying every version-20 column, as select * on an upgraded table gives. A
	 * missing column yields index -1 and the read throws.
	 */
	private IVTPreDispatchJob parseJobFromCursor(Cursor c){
		
		IVTPreDispatchJob job = new IVTPreDispatchJob();
		job.rowId = c.getInt(c.getColumnIndex(ID));
		job.integrationID = c.getString(c.getColumnIndex(INTEGRATION_ID));
		job.jobNumber = c.getString(c.getColumnIndex(JOB_NUMBER));
		job.jobName = c.getString(c.getColumnIndex(JOBNAME));
		job.hasJobBeenAssigned = c.getInt(c.getColumnIndex(JOB_ASSIGNED));
		job.cloudUUID = c.getString(c.getColumnIndex("FOREIGN_UUID"));
		job.syncTimestamp=c.getLong(c.getColumnIndex("DATABASE_TIMESTAMP"));
		
		job.isClean=c.getInt(c.getColumnIndex("IS_CLEAN")) == 1;
		job.jobAddress=c.getString(c.getColumnIndex(JOB_ADDRESS));
		job.created=c.getLong(c.getColumnIndex(CREATED_TIME));
		job.jobUUID=c.getString(c.getColumnIndex(JOB_UUID));
		
		return job;
	}
	
	/**
	 * Reads up to length rows after the cursor's current position and appends them to the given
	 * list. The cursor stays open on the last row read, so the next call continues from there. For
	 * example, a 120-row cursor with length 50 gives 50, 50 and 20 jobs over three calls. The
	 * length test runs first, so a length of 0 or less adds nothing and leaves the cursor where it
	 * was.
	 */
	public void parsePreDispatchJobsFromCursor(Cursor c, 
			ArrayList<IVTPreDispatchJob> preDispatchJobs, int length) {

		IVTPreDispatchJob preDispatchJob;

		int i = 0;

		while ((i < length) && (c.moveToNext())) {

			preDispatchJob = new IVTPreDispatchJob();
			preDispatchJob.rowId = c.getInt(c.getColumnIndex(ID));
			preDispatchJob.integrationID = c.getString(c.getColumnIndex(INTEGRATION_ID));
			preDispatchJob.jobNumber = c.getString(c.getColumnIndex(JOB_NUMBER));
			preDispatchJob.jobName =  c.getString(c.getColumnIndex(JOBNAME));
			preDispatchJob.hasJobBeenAssigned = c.getInt(c.getColumnIndex(JOB_ASSIGNED));
			preDispatchJob.cloudUUID = c.getString(c.getColumnIndex("FOREIGN_UUID"));
			preDispatchJob.syncTimestamp =c.getLong(c.getColumnIndex("DATABASE_TIMESTAMP"));
			
			preDispatchJob.isClean=c.getInt(c.getColumnIndex("IS_CLEAN")) == 1;
			preDispatchJob.jobAddress=c.getString(c.getColumnIndex(JOB_ADDRESS));
			preDispatchJob.created=c.getLong(c.getColumnIndex(CREATED_TIME));
			preDispatchJob.jobUUID=c.getString(c.getColumnIndex(JOB_UUID));

			preDispatchJobs.add(preDispatchJob);

			i++;

		}
	}
	
	/**
	 * Picks the shape for a fresh database by version: 11, 12 to 17, 18 to 19, or 20 and above.
	 * Versions below 11 create no table.
	 */
	public static void onCreate(SQLiteDatabase database, int newVersion) {

		if ((newVersion >= 11) && (newVersion < 12)) {
			database.execSQL(createPreDispatchJobTable);
		} else if ((newVersion >= 12) && (newVersion < 18)) {
			database.execSQL(createPreDispatchJobTable12);
		} else if ((newVersion >= 18) && (newVersion < 20)) {
			database.execSQL(createPreDispatchJobTable18);
		} else if (newVersion >= 20) {
			database.execSQL(createPreDispatchJobTable20);
		}
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// The steps fall through in order, so a database at any older version ends with the
		// version-20 columns. From version 15, the two version-18 ALTERs and the version-20 ALTER
		// run. From below 11, the base table is created first, which every later ALTER needs.
		if (oldVersion < 11) {
			database.execSQL(createPreDispatchJobTable);
		}

		if (oldVersion < 12) {
			database.execSQL(upgradeTableTo12);
		}

		if (oldVersion < 18) {
			database.execSQL(upgradeTableTo18);
			database.execSQL(upgradeTableTo18Extra1);
		}

		if (oldVersion < 20) {
			database.execSQL(upgradeTableTo20);
		}
	}
	
	public ArrayList<IVTPreDispatchJob> queryForAllOpenPreDispatchJobs(){

		final ArrayList<IVTPreDispatchJob> preDispatchJobs = 
				new ArrayList<IVTPreDispatchJob>();
		
		// Keeps only rows whose JOB_ASSIGNED is 0 or 1, so NULL or any other value drops the row;
		// results are sorted by JOB_NAME.
		final String selectAllPreDispatchJobsQuery = "select"
				+ " *"
				+ "  from " + PREDISPATCHJOBTABLE + " where "+ JOB_ASSIGNED + " = "
				+ "0" + " OR "+ JOB_ASSIGNED + " = " + "1" + " "
				+ " order by " + JOBNAME;
		
		final Cursor c = myDatabase.rawQuery(selectAllPreDispatchJobsQuery, null);
		while (c.moveToNext()) {

			// create the job object
			IVTPreDispatchJob job = parseJobFromCursor(c);

			preDispatchJobs.add(job);
		}
		// close the cursor
		c.close();

		return preDispatchJobs;
	}
	
	public ArrayList<IVTPreDispatchJob> queryForAllPreDispatchJobs(){
 
		final ArrayList<IVTPreDispatchJob> preDispatchJobs = 
				new ArrayList<IVTPreDispatchJob>();
		
		// Every row, sorted by JOB_NAME; an empty table gives an empty list.
		final String selectAllPreDispatchJobsQuery = "select"
				+ " *"
				+ "  from " + PREDISPATCHJOBTABLE 
				+ " order by " + JOBNAME;
		
		final Cursor c = myDatabase.rawQuery(selectAllPreDispatchJobsQuery, null);
		while (c.moveToNext()) {

			// create the job object
			IVTPreDispatchJob job = parseJobFromCursor(c);

			preDispatchJobs.add(job);
		}
		// close the cursor
		c.close();

		return preDispatchJobs;
	}
	
	public Cursor queryForAllUnsynced(boolean includeAll, long lastSyncTimestamp) {
		
		// The inherited helper builds the SQL for this table from includeAll and
		// lastSyncTimestamp. The caller must close the returned cursor, for instance after reading
		// it in pages with parsePreDispatchJobsFromCursor.
		String q = getUnsyncedObjectSynctimestampQuery(includeAll, 
				lastSyncTimestamp, PREDISPATCHJOBTABLE);
		
		Cursor c = myDatabase.rawQuery(q, null);
		
		return c;
		
	}
}
