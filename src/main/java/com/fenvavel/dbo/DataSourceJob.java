/*
 * Stores and loads job records in the JOB table of an Android SQLite database, and defines that
 * table's schema for each database version. The instance methods all use the one SQLiteDatabase
 * passed to the constructor. The write methods copy an IVJob's fields into ContentValues. Every
 * read method runs a query and sends each cursor row through parseJobFromCursor, which rebuilds an
 * IVJob. The static onCreate and onUpgrade take the database as an argument and choose schema
 * strings by version number, so they do not need an instance. SYNC_TIMESTAMP and CLOUD_UUID are
 * used unqualified but are not declared in this class.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvavel.util.ReaderType;

import java.util.ArrayList;

/**
 * Instances are cheap wrappers around an already open database. Each call runs one statement or
 * query and keeps no state between calls.
 */
public class DataSourceJob extends SDBSyncableDataSource {

	
	/**
	 * This column is declared INTEGER with a table-level PRIMARY KEY, so SQLite treats it as the
	 * rowid. When an insert leaves it out, SQLite assigns the next free id.
	 */
	public static final String ID = "_id";
	public static final String JOBNAME = "JOB_NAME";
	public static final String JOB_START_TIME = "JOB_START";
	public static final String JOB_END_TIME = "JOB_END";
	public static final String JOB_TYPE = "JOB_TYPE";
	public static final String EMPLOYEE_NAME = "EMPLOYEE_NAME";
	public static final String EMPLOYEE_UUID = "EMPLOYEE_UUID";
	public static final String ALLOC_EMPLOYEE_NAME = "ALLOC_EMPLOYEE_NAME";
	public static final String ALLOC_EMPLOYEE_UUID = "ALLOC_EMPLOYEE_UUID";
	public static final String PRE_DISPATCH_JOB_ID = "PRE_DISPATCH_JOB_ID";
	/**
	 * This is the table name used in every statement and query in this class, and also in the join
	 * built by queryForOpenDispatchJobsWithTagRFID.
	 */
	public static final String JOBTABLE = "JOB";
	public static final String JOB_DISPATCH_STREET_ADDRESS = "DISPATCH_STREET_ADDRESS";
	public static final String JOB_DISPATCH_LAT = "DISPATCH_LATITUDE";
	public static final String JOB_DISPATCH_LON = "DISPATCH_LONGITUDE";
	public static final String JOB_DISPATCH_IS_MANUAL_STREET_ADDRESS = "IS_MANUAL_STREET_ADDRESS";
	public static final String HAS_PAST_DUE_REMINDER = "HAS_PAST_DUE_REMINDER";
	public static final String PAST_DUE_TIMESTAMP = "PAST_DUE_TIMESTAMP";
	public static final String JOB_READER_TYPE = "JOB_READER_TYPE";
	public static final String ALLOCATED_LOCAL_SIGNATURE_FILE_NAME = "ALLOCATED_LOCAL_SIGNATURE_FILE_NAME";
	public static final String ALLOCATED_S3_SIGNATURE_FILE_NAME = "ALLOCATED_S3_SIGNATURE_FILE_NAME";
	public static final String ALLOCATED_SIGNER_NAME = "ALLOCATED_SIGNER_NAME";
	public static final String ALLOCATED_SIGNATURE_DATE = "ALLOCATED_SIGNATURE_DATE";
	public static final String PICKUP_LOCAL_SIGNATURE_FILE_NAME = "PICKUP_LOCAL_SIGNATURE_FILE_NAME";
	public static final String PICKUP_S3_SIGNATURE_FILE_NAME = "PICKUP_S3_SIGNATURE_FILE_NAME";
	public static final String PICKUP_SIGNER_NAME = "PICKUP_SIGNER_NAME";
	public static final String PICKUP_SIGNATURE_DATE = "PICKUP_SIGNATURE_DATE";

	
	/**
	 * Set only by the constructor and read by every instance method. This class never opens or
	 * closes it, so the caller owns its lifetime.
	 */
	private SQLiteDatabase myDatabase = null;

	/**
	 * onCreate uses this schema for new databases below version 21. It lacks the eight signature
	 * columns that parseJobFromCursor reads. The NOT NULL columns carry defaults, so an insert may
	 * leave them out.
	 */
	private static final String createJobTable16 = "CREATE TABLE IF NOT EXISTS "+ JOBTABLE + "(" + 
    												ID + " INTEGER NOT NULL, "+ 
    												JOBNAME + " TEXT NOT NULL UNIQUE, "+	
    												SYNC_TIMESTAMP + " LONG, "+
    												JOB_START_TIME + " LONG, "+
    												JOB_END_TIME + " LONG, "+
    												CLOUD_UUID + " TEXT NOT NULL UNIQUE, "+ 
    												JOB_TYPE +" INT," +
    												EMPLOYEE_NAME +" TEXT NOT NULL DEFAULT 'N/A'," +
    												EMPLOYEE_UUID +" TEXT NOT NULL DEFAULT '-1'," +
    												ALLOC_EMPLOYEE_NAME +" TEXT NOT NULL DEFAULT 'N/A'," +
    												ALLOC_EMPLOYEE_UUID +" TEXT NOT NULL DEFAULT '-1'," +
    												PRE_DISPATCH_JOB_ID +" TEXT NOT NULL DEFAULT ''," +
    												DataSourceTag.IS_CLEAN +" INT NOT NULL DEFAULT '0'," + 
    												JOB_DISPATCH_STREET_ADDRESS + " TEXT NOT NULL DEFAULT ''," +
    												JOB_DISPATCH_IS_MANUAL_STREET_ADDRESS + " INT, " +
    												JOB_DISPATCH_LAT + " DOUBLE, " +
    												JOB_DISPATCH_LON + " DOUBLE, " +
    												HAS_PAST_DUE_REMINDER + " INT NOT NULL DEFAULT '0', " +
    												PAST_DUE_TIMESTAMP + " LONG NOT NULL DEFAULT '0', " +
    												JOB_READER_TYPE + " INT NOT NULL DEFAULT '0', " +
    												" PRIMARY KEY (" + ID + ")" + 
    											");";
	
	/**
	 * onCreate uses this schema for versions 21 to 25. It equals the version 16 schema plus four
	 * allocated and four pickup signature columns, and both signature dates default to 0.
	 */
	private static final String createJobTable21 = "CREATE TABLE IF NOT EXISTS "+ JOBTABLE + "(" + 
			ID + " INTEGER NOT NULL, "+ 
			JOBNAME + " TEXT NOT NULL UNIQUE, "+	
			SYNC_TIMESTAMP + " LONG, "+
			JOB_START_TIME + " LONG, "+
			JOB_END_TIME + " LONG, "+
			CLOUD_UUID + " TEXT NOT NULL UNIQUE, "+ 
			JOB_TYPE +" INT," +
			EMPLOYEE_NAME +" TEXT NOT NULL DEFAULT 'N/A'," +
			EMPLOYEE_UUID +" TEXT NOT NULL DEFAULT '-1'," +
			ALLOC_EMPLOYEE_NAME +" TEXT NOT NULL DEFAULT 'N/A'," +
			ALLOC_EMPLOYEE_UUID +" TEXT NOT NULL DEFAULT '-1'," +
			PRE_DISPATCH_JOB_ID +" TEXT NOT NULL DEFAULT ''," +
			DataSourceTag.IS_CLEAN +" INT NOT NULL DEFAULT '0'," + 
			JOB_DISPATCH_STREET_ADDRESS + " TEXT NOT NULL DEFAULT ''," +
			JOB_DISPATCH_IS_MANUAL_STREET_ADDRESS + " INT, " +
			JOB_DISPATCH_LAT + " DOUBLE, " +
			JOB_DISPATCH_LON + " DOUBLE, " +
			HAS_PAST_DUE_REMINDER + " INT NOT NULL DEFAULT '0', " +
			PAST_DUE_TIMESTAMP + " LONG NOT NULL DEFAULT '0', " +
			JOB_READER_TYPE + " INT NOT NULL DEFAULT '0', " +
			ALLOCATED_LOCAL_SIGNATURE_FILE_NAME + " TEXT, " +
			ALLOCATED_S3_SIGNATURE_FILE_NAME + " TEXT, " +
			ALLOCATED_SIGNER_NAME + " TEXT, " +			
			ALLOCATED_SIGNATURE_DATE + " LONG NOT NULL DEFAULT '0'," +
			PICKUP_LOCAL_SIGNATURE_FILE_NAME + " TEXT, " +
			PICKUP_S3_SIGNATURE_FILE_NAME + " TEXT, " +
			PICKUP_SIGNER_NAME + " TEXT, " +			
			PICKUP_SIGNATURE_DATE + " LONG NOT NULL DEFAULT '0'," +
			" PRIMARY KEY (" + ID + ")" + 
		");";
	
	/**
	 * onCreate uses this schema from version 26 on. It matches the version 21 schema except that
	 * JOBNAME is no longer UNIQUE, so two rows may share a name while CLOUD_UUID must still be
	 * unique.
	 */
	private static final String createJobTable26 = "CREATE TABLE IF NOT EXISTS "+ JOBTABLE + "(" + 
    												ID + " INTEGER NOT NULL, "+ 
    												JOBNAME + " TEXT NOT NULL, "+	
    												SYNC_TIMESTAMP + " LONG, "+
    												JOB_START_TIME + " LONG, "+
    												JOB_END_TIME + " LONG, "+
    												CLOUD_UUID + " TEXT NOT NULL UNIQUE, "+ 
    												JOB_TYPE +" INT," +
    												EMPLOYEE_NAME +" TEXT NOT NULL DEFAULT 'N/A'," +
    												EMPLOYEE_UUID +" TEXT NOT NULL DEFAULT '-1'," +
    												ALLOC_EMPLOYEE_NAME +" TEXT NOT NULL DEFAULT 'N/A'," +
    												ALLOC_EMPLOYEE_UUID +" TEXT NOT NULL DEFAULT '-1'," +
    												PRE_DISPATCH_JOB_ID +" TEXT NOT NULL DEFAULT ''," +
    												DataSourceTag.IS_CLEAN +" INT NOT NULL DEFAULT '0'," + 
    												JOB_DISPATCH_STREET_ADDRESS + " TEXT NOT NULL DEFAULT ''," +
    												JOB_DISPATCH_IS_MANUAL_STREET_ADDRESS + " INT, " +
    												JOB_DISPATCH_LAT + " DOUBLE, " +
    												JOB_DISPATCH_LON + " DOUBLE, " +
    												HAS_PAST_DUE_REMINDER + " INT NOT NULL DEFAULT '0', " +
    												PAST_DUE_TIMESTAMP + " LONG NOT NULL DEFAULT '0', " +
    												JOB_READER_TYPE + " INT NOT NULL DEFAULT '0', " +
    												ALLOCATED_LOCAL_SIGNATURE_FILE_NAME + " TEXT, " +
    												ALLOCATED_S3_SIGNATURE_FILE_NAME + " TEXT, " +
    												ALLOCATED_SIGNER_NAME + " TEXT, " +			
    												ALLOCATED_SIGNATURE_DATE + " LONG NOT NULL DEFAULT '0'," +
    												PICKUP_LOCAL_SIGNATURE_FILE_NAME + " TEXT, " +
    												PICKUP_S3_SIGNATURE_FILE_NAME + " TEXT, " +
    												PICKUP_SIGNER_NAME + " TEXT, " +			
    												PICKUP_SIGNATURE_DATE + " LONG NOT NULL DEFAULT '0'," +
    												" PRIMARY KEY (" + ID + ")" + 
    											");";
	
	/**
	 * Both index statements lack IF NOT EXISTS. Running either one a second time on the same
	 * database fails because the index name already exists.
	 */
	public static final String createNameIndex = "CREATE INDEX jobNameIndex on " + JOBTABLE + " ("+ JOBNAME + ")";
	public static final String createUUIDIndex = "CREATE INDEX jobUUIDIndex on " + JOBTABLE + " ("+ CLOUD_UUID + ")";
	
	/**
	 * Each ALTER TABLE string adds one column and is named after the schema version that
	 * introduced it. onUpgrade runs them in version order. A NOT NULL column needs a DEFAULT so
	 * that SQLite can fill in the rows that already exist.
	 */
	private static final String upgradeJobTableTo9 = "ALTER TABLE "+
													JOBTABLE + 
													" ADD " +
													EMPLOYEE_NAME +" TEXT NOT NULL DEFAULT 'N/A'";
	public static final String upgradeJobTableTo9Extra1 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														EMPLOYEE_UUID +" TEXT NOT NULL DEFAULT '-1'";
	private static final String upgradeJobTableTo9Extra2 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														ALLOC_EMPLOYEE_NAME +" TEXT NOT NULL DEFAULT 'N/A'";
	public static final String upgradeJobTableTo9Extra3 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														ALLOC_EMPLOYEE_UUID +" TEXT NOT NULL DEFAULT '-1'";
	private static final String upgradeJobTableTo11 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														PRE_DISPATCH_JOB_ID +" TEXT NOT NULL DEFAULT ''";
	public static final String upgradeJobTableTo12 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														DataSourceTag.IS_CLEAN +" INT NOT NULL DEFAULT '0'";
	public static final String upgradeJobTableTo13 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														JOB_DISPATCH_STREET_ADDRESS + " TEXT NOT NULL DEFAULT ''";
	public static final String upgradeJobTableTo13Extra1 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														JOB_DISPATCH_LAT + " DOUBLE";
	public static final String upgradeJobTableTo13Extra2 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														JOB_DISPATCH_LON + " DOUBLE";
	public static final String upgradeJobTableTo13Extra3 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														JOB_DISPATCH_IS_MANUAL_STREET_ADDRESS + " INT";
	public static final String upgradeJobTableTo14 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														HAS_PAST_DUE_REMINDER + " INT NOT NULL DEFAULT '0'";
	/**
	 * The column is added with INT affinity here, while the create statements declare it LONG.
	 * SQLite stores integers at up to 8 bytes under either type, so millisecond timestamps fit.
	 */
	public static final String upgradeJobTableTo14Extra1 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														PAST_DUE_TIMESTAMP + " INT NOT NULL DEFAULT '0'";
	public static final String upgradeJobTableTo16 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														JOB_READER_TYPE + " INT NOT NULL DEFAULT '0'";
	/**
	 * The eight version 21 strings add the same signature columns that createJobTable21 declares,
	 * so a database upgraded from below 21 ends up with the same column set.
	 */
	public static final String upgradeJobTableTo21 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														ALLOCATED_LOCAL_SIGNATURE_FILE_NAME + " TEXT";
	public static final String upgradeJobTableTo21Extra1 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														ALLOCATED_S3_SIGNATURE_FILE_NAME + " TEXT";
	public static final String upgradeJobTableTo21Extra2 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														ALLOCATED_SIGNER_NAME + " TEXT";
	public static final String upgradeJobTableTo21Extra3 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														ALLOCATED_SIGNATURE_DATE + " LONG NOT NULL DEFAULT '0'";
	public static final String upgradeJobTableTo21Extra4 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														PICKUP_LOCAL_SIGNATURE_FILE_NAME + " TEXT";
	public static final String upgradeJobTableTo21Extra5 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														PICKUP_S3_SIGNATURE_FILE_NAME + " TEXT";
	public static final String upgradeJobTableTo21Extra6 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														PICKUP_SIGNER_NAME + " TEXT";
	public static final String upgradeJobTableTo21Extra7 = "ALTER TABLE "+
														JOBTABLE + 
														" ADD " +
														PICKUP_SIGNATURE_DATE + " LONG NOT NULL DEFAULT '0'";
	
	/**
	 * The database must be non-null and open before any instance method runs, because the
	 * constructor only stores the reference.
	 */
	public DataSourceJob(SQLiteDatabase database) {
		super();
		myDatabase = database;
	}

	
	/**
	 * Inserts a new row and leaves out ID, so SQLite assigns the rowid, which is returned.
	 * insertOrThrow throws SQLException on any constraint violation, such as a CLOUD_UUID that
	 * already exists. The eight signature columns are not written, so they get NULL, or 0 for the
	 * two dates.
	 */
	public long insertJob(IVJob job) {
		
		ContentValues values = new ContentValues();
		values.put(JOBNAME, job.jobName);
		values.put(CLOUD_UUID, job.cloudUUID);
		values.put(JOB_START_TIME, job.jobStartTime);
		values.put(JOB_END_TIME, job.jobEndTime);
		values.put(JOB_TYPE, job.jobType);
		// This repeats the put from a few lines above. ContentValues keeps one entry per key, so
		// the value is the same either way.
		values.put(CLOUD_UUID, job.cloudUUID);
		values.put(SYNC_TIMESTAMP, job.syncTimestamp);
		values.put(EMPLOYEE_NAME, job.employeeName);
		values.put(EMPLOYEE_UUID, job.employeeUUID);
		values.put(ALLOC_EMPLOYEE_NAME, job.allocEmployeeName);
		values.put(ALLOC_EMPLOYEE_UUID, job.allocEmployeeUUID);
		values.put(PRE_DISPATCH_JOB_ID, job.preDispatchJobId);
		values.put(DataSourceTag.IS_CLEAN, job.isClean);
    	values.put(JOB_DISPATCH_STREET_ADDRESS, job.dispatchStreetAddress);
    	values.put(JOB_DISPATCH_LAT, job.dispatchLat);
    	values.put(JOB_DISPATCH_LON, job.dispatchLon);
    	values.put(JOB_DISPATCH_IS_MANUAL_STREET_ADDRESS, job.isManualStreetAddress);
    	// This stores the boolean as 1 or 0. parseJobFromCursor turns it back into a boolean by
    	// testing for 1.
    	values.put(HAS_PAST_DUE_REMINDER, job.hasPastDueReminderEnabled);
    	values.put(PAST_DUE_TIMESTAMP, job.dueDateTimestamp);
    	// The reader type is stored as its enum position, so reordering or inserting ReaderType
    	// constants changes how existing rows are read back.
    	values.put(JOB_READER_TYPE, job.jobReaderType.ordinal());
    	
		return myDatabase.insertOrThrow(JOBTABLE, null, values);
	}
	
	/**
	 * Writes every column that insertJob writes plus the signature columns. Under CONFLICT_IGNORE,
	 * a row that would break a UNIQUE or NOT NULL rule is skipped instead of throwing, and the row
	 * already stored is left unchanged.
	 */
	public long insertJobOrIgnore(IVJob job) {
		
		ContentValues values = new ContentValues();
		values.put(JOBNAME, job.jobName);
		values.put(CLOUD_UUID, job.cloudUUID);
		values.put(JOB_START_TIME, job.jobStartTime);
		values.put(JOB_END_TIME, job.jobEndTime);
		values.put(JOB_TYPE, job.jobType);
		values.put(CLOUD_UUID, job.cloudUUID);
		values.put(SYNC_TIMESTAMP, job.syncTimestamp);
		values.put(EMPLOYEE_NAME, job.employeeName);
		values.put(EMPLOYEE_UUID, job.employeeUUID);
		values.put(ALLOC_EMPLOYEE_NAME, job.allocEmployeeName);
		values.put(ALLOC_EMPLOYEE_UUID, job.allocEmployeeUUID);
		values.put(PRE_DISPATCH_JOB_ID, job.preDispatchJobId);
		values.put(DataSourceTag.IS_CLEAN, job.isClean);
    	values.put(JOB_DISPATCH_STREET_ADDRESS, job.dispatchStreetAddress);
    	values.put(JOB_DISPATCH_LAT, job.dispatchLat);
    	values.put(JOB_DISPATCH_LON, job.dispatchLon);
    	values.put(JOB_DISPATCH_IS_MANUAL_STREET_ADDRESS, job.isManualStreetAddress);
    	values.put(HAS_PAST_DUE_REMINDER, job.hasPastDueReminderEnabled);
    	values.put(PAST_DUE_TIMESTAMP, job.dueDateTimestamp);
    	values.put(JOB_READER_TYPE, job.jobReaderType.ordinal());
    	values.put(ALLOCATED_LOCAL_SIGNATURE_FILE_NAME, job.allocatedLocalSignatureFileName);
    	values.put(ALLOCATED_S3_SIGNATURE_FILE_NAME, job.allocatedS3SignatureFileName);
    	values.put(ALLOCATED_SIGNER_NAME, job.allocatedSignerName);
    	values.put(ALLOCATED_SIGNATURE_DATE, job.allocatedSignatureDate);
    	values.put(PICKUP_LOCAL_SIGNATURE_FILE_NAME, job.pickedUpLocalSignatureFileName);
    	values.put(PICKUP_S3_SIGNATURE_FILE_NAME, job.pickedUpS3SignatureFileName);
    	values.put(PICKUP_SIGNER_NAME, job.pickedUpSignerName);
    	values.put(PICKUP_SIGNATURE_DATE, job.pickedUpSignatureDate);
    	
		return myDatabase.insertWithOnConflict(JOBTABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Writes the row under the job's own rowId using SQLite REPLACE. Any existing row that
	 * conflicts on ID, CLOUD_UUID, or a unique JOBNAME is deleted before the new row goes in. If
	 * no row has that rowId, the call acts as a plain insert. The returned value is the new row's
	 * id, not a count of rows changed.
	 */
	public long updateJob(IVJob job) {
	    ContentValues values = new ContentValues();
	    // Putting ID is what makes REPLACE overwrite the existing row in place. Without it, SQLite
	    // would assign a fresh rowid and the CLOUD_UUID conflict would remove the old row.
	    values.put(ID, job.rowId);
		values.put(JOBNAME, job.jobName);
		values.put(CLOUD_UUID, job.cloudUUID);
		values.put(JOB_START_TIME, job.jobStartTime);
		values.put(JOB_END_TIME, job.jobEndTime);
		values.put(JOB_TYPE, job.jobType);
		values.put(CLOUD_UUID, job.cloudUUID);
		values.put(SYNC_TIMESTAMP, job.syncTimestamp);
		values.put(EMPLOYEE_NAME, job.employeeName);
		values.put(EMPLOYEE_UUID, job.employeeUUID);
		values.put(ALLOC_EMPLOYEE_NAME, job.allocEmployeeName);
		values.put(ALLOC_EMPLOYEE_UUID, job.allocEmployeeUUID);
		values.put(PRE_DISPATCH_JOB_ID, job.preDispatchJobId);
		values.put(DataSourceTag.IS_CLEAN, job.isClean);
    	values.put(JOB_DISPATCH_STREET_ADDRESS, job.dispatchStreetAddress);
    	values.put(JOB_DISPATCH_LAT, job.dispatchLat);
    	values.put(JOB_DISPATCH_LON, job.dispatchLon);
    	values.put(JOB_DISPATCH_IS_MANUAL_STREET_ADDRESS, job.isManualStreetAddress);
    	values.put(HAS_PAST_DUE_REMINDER, job.hasPastDueReminderEnabled);
    	values.put(PAST_DUE_TIMESTAMP, job.dueDateTimestamp);
    	values.put(JOB_READER_TYPE, job.jobReaderType.ordinal());
    	values.put(ALLOCATED_LOCAL_SIGNATURE_FILE_NAME, job.allocatedLocalSignatureFileName);
    	values.put(ALLOCATED_S3_SIGNATURE_FILE_NAME, job.allocatedS3SignatureFileName);
    	values.put(ALLOCATED_SIGNER_NAME, job.allocatedSignerName);
    	values.put(ALLOCATED_SIGNATURE_DATE, job.allocatedSignatureDate);
    	values.put(PICKUP_LOCAL_SIGNATURE_FILE_NAME, job.pickedUpLocalSignatureFileName);
    	values.put(PICKUP_S3_SIGNATURE_FILE_NAME, job.pickedUpS3SignatureFileName);
    	values.put(PICKUP_SIGNER_NAME, job.pickedUpSignerName);
    	values.put(PICKUP_SIGNATURE_DATE, job.pickedUpSignatureDate);
		
	    return myDatabase.insertWithOnConflict(JOBTABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Matches on rowId alone and returns how many rows were removed: 1 if found and 0 otherwise.
	 * Other fields of the job are ignored.
	 */
	public int deleteJob(IVJob job) {
		
	    return myDatabase.delete(JOBTABLE, ID + " = ?", new String[]{String.valueOf(job.rowId)});
	}

	/**
	 * The rowId is a long, so joining it straight into the SQL string cannot add any text other
	 * than digits. Returns null when no row has that id.
	 */
	public IVJob queryForJob(long rowId) {		
		String query = "select * from "+ JOBTABLE +" where "+ ID + " = "+ rowId;
		Cursor c = myDatabase.rawQuery(query, null);
		IVJob job = null;

		if(c.moveToFirst()) {
			job = parseJobFromCursor(c);
		}
		
		c.close();
		
		return job;
	}

	/**
	 * Since the version 26 schema allows duplicate names, several rows may match. Only the first
	 * row the cursor yields is returned, and null is returned when none match.
	 */
	public IVJob queryForJobByName(String jobName) {
		Cursor c = myDatabase.query(JOBTABLE, null, JOBNAME + " = ?", new String[] { jobName }, null, null, null);
		
		IVJob job = null;
		
		if(c.moveToFirst()) {
			job = parseJobFromCursor(c);
		
		}
		
		c.close();

		return job;
	}

	/**
	 * CLOUD_UUID is UNIQUE in every schema, so limit 1 only ends the scan early. Returns null when
	 * the uuid is absent.
	 */
	public IVJob queryForJobByUUID(String UUID) {
		String query = "select * from "+ JOBTABLE +" where "+ CLOUD_UUID +" = ?" + " limit 1";
		Cursor c = myDatabase.rawQuery(query, new String[] { UUID });
		IVJob job = null;
		
		if(c.moveToFirst()) {
			job = parseJobFromCursor(c);
		}

		c.close();

		return job;
	}

	/**
	 * Returns every job sorted by name. The list is empty, never null, when the table has no rows.
	 */
	public ArrayList<IVJob> queryForAllJobs() {
		ArrayList<IVJob> jobList = new ArrayList<IVJob>();
		String query = "select * " + " from "+ JOBTABLE  + " order by " + JOBNAME;

		Cursor c = myDatabase.rawQuery(query, null);

		while(c.moveToNext()) {
			IVJob job = parseJobFromCursor(c);
			jobList.add(job);
		}

		c.close();

		return jobList;
	}
	
	/**
	 * Selects jobs whose end time is exactly 0 or whose type is 1. For example, a type 2 job ended
	 * at 5000 is left out, a type 1 job ended at 5000 is kept, and a NULL end time does not equal
	 * 0, so that row matches only if its type is 1.
	 */
	public ArrayList<IVJob> queryForAllOpenOrFixedJobs() {
		ArrayList<IVJob> jobList = new ArrayList<IVJob>();
		String query = "select * " + " from "+ JOBTABLE  + " where " + JOB_END_TIME +" = 0 " +
								" or " + JOB_TYPE + " =  1 " +
										" order by " + JOBNAME;

		Cursor c = myDatabase.rawQuery(query, null);

		while(c.moveToNext()) {
			IVJob job = parseJobFromCursor(c);
			jobList.add(job);
		}

		c.close();

		return jobList;
	}
	
	/**
	 * Returns only rows with JOB_TYPE 1, ordered by name, no matter what their end time is.
	 */
	public ArrayList<IVJob> queryForAllFixedJobs() {
		ArrayList<IVJob> jobList = new ArrayList<IVJob>();
		String query = "select * " + " from "+ JOBTABLE  + " where " + JOB_TYPE + " =  1 " +
										" order by " + JOBNAME;

		Cursor c = myDatabase.rawQuery(query, null);

		while(c.moveToNext()) {
			IVJob job = parseJobFromCursor(c);
			jobList.add(job);
		}

		c.close();

		return jobList;
	}
	
	/**
	 * Both conditions must hold: end time 0 and type 2. Unlike the other list queries, this one
	 * sorts by start time, so the oldest open jobs come first.
	 */
	public ArrayList<IVJob> queryForAllOpenDispatchJobs() {
		ArrayList<IVJob> jobList = new ArrayList<IVJob>();
		String query = "select * " + " from "+ JOBTABLE  + " where " + JOB_END_TIME +" = 0 " +
								" AND " + JOB_TYPE + " = 2 " +
										" order by " + JOB_START_TIME;

		Cursor c = myDatabase.rawQuery(query, null);

		while(c.moveToNext()) {
			IVJob job = parseJobFromCursor(c);
			jobList.add(job);
		}

		c.close();

		return jobList;
	}
	
	/**
	 * Returns all type 2 jobs, open or ended, ordered by name.
	 */
	public ArrayList<IVJob> queryforAllDispatchJobs() {
		ArrayList<IVJob> jobList = new ArrayList<IVJob>();
		String query = "select * " + " from "+ JOBTABLE  + " where " + JOB_TYPE + " = 2 " +
										" order by " + JOBNAME;

		Cursor c = myDatabase.rawQuery(query, null);

		while(c.moveToNext()) {
			IVJob job = parseJobFromCursor(c);
			jobList.add(job);
		}

		c.close();

		return jobList;
	}
	
	/**
	 * Joins each job to its tag links and then to the tags, so a job appears once for every link
	 * row that matches. Select JOBTABLE.* keeps the column names parseJobFromCursor expects and
	 * does not mix in tag columns.
	 */
	public ArrayList<IVJob> queryForOpenDispatchJobsWithTagRFID(String RFID) {
		ArrayList<IVJob> jobList = new ArrayList<IVJob>();
		String query = "select " + DataSourceJob.JOBTABLE + ".* " + " from "+ DataSourceJob.JOBTABLE  
						+ " join " + DataSourceTagInJob.TIJTABLE 
						+ " on " 
							+ DataSourceJob.JOBTABLE + "."+ DataSourceJob.ID 
							+ " = " 
							+ DataSourceTagInJob.TIJTABLE + "."+ DataSourceTagInJob.TIJJOBID 
						+ " join " + DataSourceTag.TAGTABLE + " on " 
							+ DataSourceTagInJob.TIJTABLE + "." + DataSourceTagInJob.TIJTAGID 
							+ " = " + DataSourceTag.TAGTABLE + "." + DataSourceTag.ID 
						+ " where " + DataSourceTag.TAGTABLE + "." + DataSourceTag.TAGRFID 
							+ " = ? " 
						+ " and " 
							+ DataSourceJob.JOBTABLE + "." + DataSourceJob.JOB_TYPE 
								+ " = 2 "
						+ " and "
							+ DataSourceTagInJob.TIJTABLE + "." + DataSourceTagInJob.TIJSTARTDATE
								+ " >= "
							+ DataSourceTagInJob.TIJTABLE + "." + DataSourceTagInJob.TIJENDDATE;
		
		// The RFID value is bound as a parameter rather than joined into the SQL, so any quotes in
		// it are treated as data.
		String[] selectionArgs = { RFID };

		Cursor c = myDatabase.rawQuery(query, selectionArgs);

		while(c.moveToNext()) {
			IVJob job = parseJobFromCursor(c);
			jobList.add(job);
		}

		c.close();

		return jobList;
	}
	

	/**
	 * The SQL comes from the inherited helper for the JOB table. The rows it returns must still
	 * carry every column that parseJobFromCursor reads, or the lookup by column index fails.
	 */
	public ArrayList<IVJob> queryForJobsNotSynced(boolean includeAll, long syncTimestamp) {

		ArrayList<IVJob> jobList = new ArrayList<IVJob>();
		
		String query = getUnsyncedObjectSynctimestampQuery(includeAll, syncTimestamp, JOBTABLE);
		
		Cursor c = myDatabase.rawQuery(query, null);

		while(c.moveToNext()) {
			IVJob job = parseJobFromCursor(c);
			jobList.add(job);
		}

		c.close();

		return jobList;
	}
	

	/**
	 * Reads by column name, so the order of columns in the query does not matter. Each column read
	 * here must exist, because a missing name gives index -1 and the getter then throws. A NULL
	 * integer or double reads as 0, and a NULL text column reads as null.
	 */
	private IVJob parseJobFromCursor(Cursor c) {
		long rowId = c.getLong(c.getColumnIndex(ID));
		String jobName = c.getString(c.getColumnIndex(JOBNAME));
		long jobStart = c.getLong(c.getColumnIndex(JOB_START_TIME));
		long jobEnd = c.getLong(c.getColumnIndex(JOB_END_TIME));
		int jobType = c.getInt(c.getColumnIndex(JOB_TYPE));
		String cloudUUID = c.getString(c.getColumnIndex(CLOUD_UUID));
		long timestamp = c.getLong(c.getColumnIndex(SYNC_TIMESTAMP));

		// The constructor takes the seven core fields, and the rest are assigned afterwards. An
		// IVJob built any other way carries whatever default values its own field declarations
		// give.
		IVJob job = new IVJob(rowId, jobName, jobStart, jobEnd, jobType, cloudUUID, timestamp);
		job.employeeName = c.getString(c.getColumnIndex(EMPLOYEE_NAME));
		job.employeeUUID = c.getString(c.getColumnIndex(EMPLOYEE_UUID));
		job.allocEmployeeName = c.getString(c.getColumnIndex(ALLOC_EMPLOYEE_NAME));
		job.allocEmployeeUUID = c.getString(c.getColumnIndex(ALLOC_EMPLOYEE_UUID));
		job.preDispatchJobId = c.getString(c.getColumnIndex(PRE_DISPATCH_JOB_ID));
		// Only the stored value 1 becomes true. A 0, a NULL, or any other number such as 2 becomes
		// false.
		job.isClean = (c.getInt(c.getColumnIndex(DataSourceTag.IS_CLEAN)) == 1);
		job.dispatchStreetAddress = c.getString(c.getColumnIndex(JOB_DISPATCH_STREET_ADDRESS));
		job.dispatchLat = c.getDouble(c.getColumnIndex(JOB_DISPATCH_LAT));
		job.dispatchLon = c.getDouble(c.getColumnIndex(JOB_DISPATCH_LON));
		job.isManualStreetAddress = (c.getInt(c.getColumnIndex(JOB_DISPATCH_IS_MANUAL_STREET_ADDRESS)) == 1);
		job.hasPastDueReminderEnabled = (c.getInt(c.getColumnIndex(HAS_PAST_DUE_REMINDER)) == 1);
		job.dueDateTimestamp = c.getLong(c.getColumnIndex(PAST_DUE_TIMESTAMP));
		// The stored position is used directly as an array index. A value outside the range of
		// ReaderType throws ArrayIndexOutOfBoundsException, and that stops the parse of the whole
		// list.
		job.jobReaderType = ReaderType.values()[c.getInt(c.getColumnIndex(JOB_READER_TYPE))];
		job.allocatedLocalSignatureFileName = c.getString(c.getColumnIndex(ALLOCATED_LOCAL_SIGNATURE_FILE_NAME));
		job.allocatedS3SignatureFileName = c.getString(c.getColumnIndex(ALLOCATED_S3_SIGNATURE_FILE_NAME));
		job.allocatedSignerName = c.getString(c.getColumnIndex(ALLOCATED_SIGNER_NAME));
		job.allocatedSignatureDate = c.getLong(c.getColumnIndex(ALLOCATED_SIGNATURE_DATE));
    	job.pickedUpLocalSignatureFileName = c.getString(c.getColumnIndex(PICKUP_LOCAL_SIGNATURE_FILE_NAME));
    	job.pickedUpS3SignatureFileName = c.getString(c.getColumnIndex(PICKUP_S3_SIGNATURE_FILE_NAME));
    	job.pickedUpSignerName = c.getString(c.getColumnIndex(PICKUP_SIGNER_NAME));
    	job.pickedUpSignatureDate = c.getLong(c.getColumnIndex(PICKUP_SIGNATURE_DATE));

		return job;
	}

	/**
	 * Picks one schema by target version. Below 17, only the version 16 table is created. For 17
	 * to 20, that table plus both indexes is created. For 21 to 25, the version 21 table is
	 * created. From 26 on, the version 26 table is created. For example, version 18 runs three
	 * statements and version 23 runs one.
	 */
	public static void onCreate(SQLiteDatabase db, int newVersion) {
		if(newVersion < 17) {
			db.execSQL(createJobTable16);			
		} else if(newVersion >= 17 && newVersion < 21) {
			db.execSQL(createJobTable16);
			db.execSQL(createNameIndex);
			db.execSQL(createUUIDIndex);
		} else if(newVersion >= 21 && newVersion < 26){
			db.execSQL(createJobTable21);
		} else if (newVersion >= 26) {
			db.execSQL(createJobTable26);
		}
	}
	
	/**
	 * The blocks add up in order. Every block whose threshold is above currentVersion runs, and
	 * newVersion is never read. For example, currentVersion 12 runs the blocks for 13, 14, 16, 17,
	 * and 21. The table must already exist and must not yet have any column being added, since
	 * ALTER TABLE ADD fails on a duplicate column.
	 */
	public static void onUpgrade(SQLiteDatabase db, int currentVersion, int newVersion) {
		if(currentVersion < 9) {
			db.execSQL(upgradeJobTableTo9);
			db.execSQL(upgradeJobTableTo9Extra1);
			db.execSQL(upgradeJobTableTo9Extra2);
			db.execSQL(upgradeJobTableTo9Extra3);
		}
		if(currentVersion < 11) {
			db.execSQL(upgradeJobTableTo11);
		}
		if(currentVersion < 12) {
			db.execSQL(upgradeJobTableTo12);
		}
		if(currentVersion < 13) {
			db.execSQL(upgradeJobTableTo13);
			db.execSQL(upgradeJobTableTo13Extra1);
			db.execSQL(upgradeJobTableTo13Extra2);
			db.execSQL(upgradeJobTableTo13Extra3);
		}
		if(currentVersion < 14) {
			db.execSQL(upgradeJobTableTo14);
			db.execSQL(upgradeJobTableTo14Extra1);
		}
		if(currentVersion < 16) {
			db.execSQL(upgradeJobTableTo16);
		}
		// The indexes are created during the upgrade past 16. This matches the onCreate branch for
		// versions 17 to 20, which creates the same two indexes.
		if(currentVersion < 17) {
			db.execSQL(createNameIndex);
			db.execSQL(createUUIDIndex);
		}
		// This adds the eight signature columns that the version 21 schema declares. After it
		// runs, insertJobOrIgnore, updateJob, and parseJobFromCursor find every column they use.
		if(currentVersion < 21) {
			db.execSQL(upgradeJobTableTo21);
			db.execSQL(upgradeJobTableTo21Extra1);
			db.execSQL(upgradeJobTableTo21Extra2);
			db.execSQL(upgradeJobTableTo21Extra3);		
			db.execSQL(upgradeJobTableTo21Extra4);
			db.execSQL(upgradeJobTableTo21Extra5);
			db.execSQL(upgradeJobTableTo21Extra6);
			db.execSQL(upgradeJobTableTo21Extra7);
		}
    }
}
