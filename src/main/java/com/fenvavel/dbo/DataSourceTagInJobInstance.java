/*
 * Maps IVTagInJobInstance objects to and from a SQLite table that records tags per job instance.
 * Each row is keyed by _id and is unique on its FOREIGN_UUID and on its RFID/job pair, with a
 * cascading foreign key to JOB_INSTANCE.FOREIGN_UUID. The static onCreate picks one of four CREATE
 * statements by schema version, while onUpgrade applies ALTER steps that build on each other until
 * an older table has the same columns. Instance methods share the database handle given to the
 * constructor: writers fill the same set of ContentValues, and readers run a query and pass each
 * cursor row through parseTagInJobInstanceFromCursor before closing the cursor.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DataSourceTagInJobInstance extends SDBSyncableDataSource {
	
	/**
	 * Table name used by every query, insert and DDL statement below.
	 */
	public static final String TIJITABLE 					= "TAG_IN_JOB_INSTANCE";
	
	//TagInJobInstanceTable
	public static final String ID 							= "_id";
	public static final String TIJIRFID						= "TIJTAGRFID";
	public static final String TIJITAGNAME					= "TIJTAGNAME";
	public static final String TIJIDETECTED					= "TIJ_DETECTED";
	public static final String JOBI_UUID					= "FOREIGN_JOB_UUID";
	public static final String EXTRA_TAG					= "EXTRA_TAG";
	public static final String OTHER_JOB_UUID				= "OTHER_JOB_UUID";
	/**
	 * Lower-case constant whose value is also the column name, so renaming it renames the column
	 * in both the DDL and the ContentValues.
	 */
	public static final String scanType 					= "scanType";
	
	//updates (needs to be carried from before)
	private static final String updateTagInJobInstanceTableTo8 		= "ALTER TABLE " + TIJITABLE 
																			+ " ADD " + EXTRA_TAG + " INT DEFAULT 0";
	
	/**
	 * Runs right after the EXTRA_TAG alter for databases older than version 8; SQLite's ALTER
	 * TABLE adds one column per statement, hence two statements.
	 */
	private static final String updateTagInJobInstanceTableTo8Extra1	= "ALTER TABLE " + TIJITABLE 
																	 		+ " ADD " + OTHER_JOB_UUID + " TEXT DEFAULT ''";
	
	//additional creates added to work with more than 1 database version
	private static final String createTagInJobInstanceTable			= "CREATE TABLE IF NOT EXISTS " + TIJITABLE 
																			+ "(" 
																			+ ID 					+ " INTEGER NOT NULL,"
																			+ TIJIRFID 				+ " TEXT,"
																			+ TIJITAGNAME 			+ " TEXT,"
																			+ TIJIDETECTED 			+ " INTEGER,"
																			+ "DATABASE_TIMESTAMP"	+ " LONG,"
																			+ "FOREIGN_UUID"		+ " TEXT NOT NULL UNIQUE,"
																			+ JOBI_UUID 			+ " TEXT NOT NULL"
																					+ " CONSTRAINT FK_TIJJOBUUID"
																					+ " REFERENCES"
																					+ " " + "JOB_INSTANCE" 
																					+ "(" + "FOREIGN_UUID" + ")"
																					+ " ON DELETE CASCADE,"
																			+ "PRIMARY KEY (" + ID + "),"
																			+ "UNIQUE(" + TIJIRFID + ", " + JOBI_UUID + ")"
																			+ ");" ;
	
	/**
	 * Layout for versions 8 to 11: the base columns plus EXTRA_TAG and OTHER_JOB_UUID, the same
	 * result the two version 8 ALTER steps produce, so fresh and upgraded databases agree.
	 */
	private static final String createTagInJobInstanceTable8		= "CREATE TABLE IF NOT EXISTS " + TIJITABLE 
																			+ "(" 
																			+ ID 						+ " INTEGER NOT NULL,"
																			+ TIJIRFID 					+ " TEXT,"
																			+ TIJITAGNAME 				+ " TEXT,"
																			+ TIJIDETECTED 				+ " INTEGER,"
																			+ "DATABASE_TIMESTAMP" 		+ " LONG,"
																			+ "FOREIGN_UUID"			+ " TEXT NOT NULL UNIQUE,"
																			+ JOBI_UUID 				+ " TEXT NOT NULL"
																					+ " CONSTRAINT FK_TIJJOBUUID"
																					+ " REFERENCES"
																					+ " " + "JOB_INSTANCE" 
																					+ "(" + "FOREIGN_UUID" + ")"
																					+ " ON DELETE CASCADE,"
																			+ EXTRA_TAG					+ " INT DEFAULT 0,"
																			+ OTHER_JOB_UUID			+ " TEXT DEFAULT '',"
																			+ "PRIMARY KEY (" + ID + "),"
																			+ "UNIQUE(" + TIJIRFID + ", " + JOBI_UUID 
																			+ "));" ;																							
	/* clean up */						
	public static final String upgradeTableTo12  = "ALTER TABLE " + TIJITABLE 
																	 + " ADD " + "IS_CLEAN" + " INT NOT NULL DEFAULT '0'";
	 /**
	  * Layout for versions 12 to 26, adding IS_CLEAN to the version 8 layout.
	  */
	 private static final String createTable12		= "CREATE TABLE IF NOT EXISTS " + TIJITABLE 
				+ "(" 
				+ ID 						+ " INTEGER NOT NULL,"
				+ TIJIRFID 					+ " TEXT,"
				+ TIJITAGNAME 				+ " TEXT,"
				+ TIJIDETECTED 				+ " INTEGER,"
				+ "DATABASE_TIMESTAMP" 		+ " LONG,"
				+ "FOREIGN_UUID"			+ " TEXT NOT NULL UNIQUE,"
				+ JOBI_UUID 				+ " TEXT NOT NULL"
						+ " CONSTRAINT FK_TIJJOBUUID"
						+ " REFERENCES"
						+ " " + "JOB_INSTANCE" 
						+ "(" + "FOREIGN_UUID" + ")"
						+ " ON DELETE CASCADE,"
				+ EXTRA_TAG					+ " INT DEFAULT 0,"
				+ OTHER_JOB_UUID			+ " TEXT DEFAULT '',"
				+ "IS_CLEAN" 		+ " INT NOT NULL DEFAULT '0',"
				+ "PRIMARY KEY (" + ID + "),"
				+ "UNIQUE(" + TIJIRFID + ", " + JOBI_UUID 
				+ "));" ;

	 /**
	  * The column is NOT NULL, so the default of 0 is what lets SQLite add it to a table that
	  * already has rows.
	  */
	 public static final String upgradeTableTo27  = "ALTER TABLE " + TIJITABLE 
				+ " ADD " + scanType + " INT NOT NULL DEFAULT '0'";
	/**
	 * Layout for version 27 and up; it holds every column the parse methods read by name.
	 */
	private static final String createTable27		= "CREATE TABLE IF NOT EXISTS " + TIJITABLE 
				+ "(" 
				+ ID 						+ " INTEGER NOT NULL,"
				+ TIJIRFID 					+ " TEXT,"
				+ TIJITAGNAME 				+ " TEXT,"
				+ TIJIDETECTED 				+ " INTEGER,"
				+ "DATABASE_TIMESTAMP" 		+ " LONG,"
				+ "FOREIGN_UUID"			+ " TEXT NOT NULL UNIQUE,"
				+ JOBI_UUID 				+ " TEXT NOT NULL"
						+ " CONSTRAINT FK_TIJJOBUUID"
						+ " REFERENCES"
						+ " " + "JOB_INSTANCE" 
						+ "(" + "FOREIGN_UUID" + ")"
						+ " ON DELETE CASCADE,"
				+ EXTRA_TAG					+ " INT DEFAULT 0,"
				+ OTHER_JOB_UUID			+ " TEXT DEFAULT '',"
				+ "IS_CLEAN" 		+ " INT NOT NULL DEFAULT '0',"
				+ scanType 		+ " INT NOT NULL DEFAULT '0',"
				+ "PRIMARY KEY (" + ID + "),"
				+ "UNIQUE(" + TIJIRFID + ", " + JOBI_UUID 
				+ "));" ;
	/**
	 * Supplied by the caller; this class never opens or closes it.
	 */
	private SQLiteDatabase myDatabase;
	
	public DataSourceTagInJobInstance(SQLiteDatabase database) {
		super();
		
		this.myDatabase = database;
	}
	
	/**
	 * No _id is supplied, so SQLite assigns one, and the new row id is returned. insertOrThrow
	 * raises SQLException on a constraint failure, such as a FOREIGN_UUID already in the table or
	 * the same RFID twice in one job.
	 */
	public long insertTagInJobInstance(IVTagInJobInstance tagInJobInstance){
		ContentValues values = new ContentValues();
		values.put(TIJIDETECTED, tagInJobInstance.detected);
		values.put(TIJITAGNAME, tagInJobInstance.tagName);
		values.put(TIJIRFID, tagInJobInstance.tagRFID);
		values.put(JOBI_UUID, tagInJobInstance.jobUUID);
		values.put("DATABASE_TIMESTAMP", tagInJobInstance.syncTimestamp);
		values.put("FOREIGN_UUID", tagInJobInstance.cloudUUID);
		// Flags are stored as 1/0, and the parse methods read only 1 as true.
		values.put(EXTRA_TAG, (tagInJobInstance.isExtraTag) ? 1 : 0);
		values.put(OTHER_JOB_UUID, tagInJobInstance.otherJobUUID);
		values.put("IS_CLEAN", tagInJobInstance.isClean);
		values.put(scanType, tagInJobInstance.scanType);
		
		return myDatabase.insertOrThrow(TIJITABLE, null, values);
	}
	
	/**
	 * Same values as insertTagInJobInstance, but a row that breaks a unique or key constraint is
	 * skipped and -1 is returned instead of throwing.
	 */
	public long insertTagInJobInstanceOrIgnore(IVTagInJobInstance tagInJobInstance){
		ContentValues values = new ContentValues();
		values.put(TIJIDETECTED, tagInJobInstance.detected);
		values.put(TIJITAGNAME, tagInJobInstance.tagName);
		values.put(TIJIRFID, tagInJobInstance.tagRFID);
		values.put(JOBI_UUID, tagInJobInstance.jobUUID);
		values.put("DATABASE_TIMESTAMP", tagInJobInstance.syncTimestamp);
		values.put("FOREIGN_UUID", tagInJobInstance.cloudUUID);
		values.put(EXTRA_TAG, (tagInJobInstance.isExtraTag) ? 1 : 0);
		values.put(OTHER_JOB_UUID, tagInJobInstance.otherJobUUID);
		values.put("IS_CLEAN", tagInJobInstance.isClean);
		values.put(scanType, tagInJobInstance.scanType);
		
		// conflict strategy - ignore
		return this.myDatabase.insertWithOnConflict(
				TIJITABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * An upsert rather than an UPDATE: with CONFLICT_REPLACE, any existing row that clashes on
	 * _id, FOREIGN_UUID or the RFID/job pair is deleted and this row is inserted. A clash on the
	 * pair can therefore remove a row with a different _id.
	 */
	public long updateTagInJobInstance(IVTagInJobInstance tagInJobInstance){
		ContentValues values = new ContentValues();
		values.put(ID, tagInJobInstance.rowId);
		values.put(TIJIDETECTED, tagInJobInstance.detected);
		values.put(TIJITAGNAME, tagInJobInstance.tagName);
		values.put(TIJIRFID, tagInJobInstance.tagRFID);
		values.put(JOBI_UUID, tagInJobInstance.jobUUID);
		values.put("DATABASE_TIMESTAMP", tagInJobInstance.syncTimestamp);
		values.put("FOREIGN_UUID", tagInJobInstance.cloudUUID);
		values.put(EXTRA_TAG, (tagInJobInstance.isExtraTag) ? 1 : 0);
		values.put(OTHER_JOB_UUID, tagInJobInstance.otherJobUUID);
		values.put("IS_CLEAN", tagInJobInstance.isClean);
		values.put(scanType, tagInJobInstance.scanType);
		
		return this.myDatabase.insertWithOnConflict(
				TIJITABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Matches on rowId only and returns the number of rows removed, 0 when none has that id.
	 */
	public int deleteTagInJobInstance(IVTagInJobInstance tagInJobInstance){
		// if the job instance is deleted, all tij's belonging to it will be deleted too. 
		// i.e., database level cascade
		return this.myDatabase.delete(TIJITABLE, ID + " = ?", new String[]{String.valueOf(tagInJobInstance.rowId)});
	}
	
	public ArrayList<IVTagInJobInstance> getAllTagsInJobInstances(){
		ArrayList<IVTagInJobInstance> result = new ArrayList<IVTagInJobInstance>();
		// No ORDER BY, so rows come back in whatever order SQLite returns them.
		String selectAll = "select * from " + TIJITABLE;
		
		Cursor cursor = this.myDatabase.rawQuery(selectAll, null);
		
		while(cursor.moveToNext()){
			result.add(this.parseTagInJobInstanceFromCursor(cursor));
		}
		
		cursor.close();
		return result;
	}
	
	/**
	 * The comparison is strict and sorted ascending: with timestamp 100, rows stamped 101 and 150
	 * are returned in that order and a row stamped 100 is not. The long is written into the SQL
	 * text, so no bind argument is needed.
	 */
	public ArrayList<IVTagInJobInstance> getAllUnsyncedTagInJobInstances(long timestamp){
		ArrayList<IVTagInJobInstance> result = new ArrayList<IVTagInJobInstance>();
		String sql = "select * " +
					 " from " + TIJITABLE +
					 " where " + "DATABASE_TIMESTAMP" + " > " + timestamp +
					 " order by " + "DATABASE_TIMESTAMP";
		
		Cursor cursor = this.myDatabase.rawQuery(sql, null);
		
		while(cursor.moveToNext()){
			result.add(this.parseTagInJobInstanceFromCursor(cursor));
		}
		cursor.close();
	    return result;
	}
	
	/**
	 * The SQL comes from the inherited helper; the caller owns the returned cursor and must close
	 * it.
	 */
	public Cursor getAllUnsyncedTIJICursor(boolean includeAll, long timestamp){
		String sql = getUnsyncedObjectSynctimestampQuery(includeAll, timestamp, TIJITABLE);
		return myDatabase.rawQuery(sql, null);
	}
	
	public ArrayList<IVTagInJobInstance> getTagsInJobInstance(IVJobInstance jobInstance){
		ArrayList<IVTagInJobInstance> result = new ArrayList<IVTagInJobInstance>();
		// Selects by the job instance's cloudUUID, which is stored in FOREIGN_JOB_UUID.
		String sql = "select * from " + TIJITABLE + " where " + JOBI_UUID + " = ?";
			
		Cursor cursor = this.myDatabase.rawQuery(sql, new String[]{String.valueOf(jobInstance.cloudUUID)});
		
		while(cursor.moveToNext()){
			result.add(this.parseTagInJobInstanceFromCursor(cursor));
		}
		
		cursor.close();
		return result;
	}
	
	/**
	 * Columns are looked up by name, so their order in the cursor does not matter. The constructor
	 * takes the seven base fields, and the four later columns are set afterwards; any flag value
	 * other than 1 reads as false.
	 */
	public IVTagInJobInstance parseTagInJobInstanceFromCursor(Cursor cursor) {
		long tijRowId = cursor.getLong(cursor.getColumnIndex(ID));
		boolean tijDetected = (cursor.getInt(cursor.getColumnIndex(TIJIDETECTED)) == 1);
		String tijTagName = cursor.getString(cursor.getColumnIndex(TIJITAGNAME));
		String tijRFID = cursor.getString(cursor.getColumnIndex(TIJIRFID));
		String tijJobUUID = cursor.getString(cursor.getColumnIndex(JOBI_UUID));
		String tijCloudUUID = cursor.getString(cursor.getColumnIndex("FOREIGN_UUID"));
		long tijSyncTimeStamp = cursor.getLong(cursor.getColumnIndex("DATABASE_TIMESTAMP"));
		
		IVTagInJobInstance result = new IVTagInJobInstance(tijCloudUUID, tijSyncTimeStamp, tijRowId, tijDetected, tijTagName, tijRFID, tijJobUUID);
		result.isExtraTag = (cursor.getInt(cursor.getColumnIndex(EXTRA_TAG)) == 1);
		result.otherJobUUID = cursor.getString(cursor.getColumnIndex(OTHER_JOB_UUID));
		result.isClean = (cursor.getInt(cursor.getColumnIndex("IS_CLEAN")) == 1);
		result.scanType = cursor.getInt(cursor.getColumnIndex(scanType));
		return result;
	}
	
	/**
	 * A setter version of the same function that allows for
	 * the reuse of an object and reduces garbage collection
	 */
	public void parseTagInJobInstanceFromCursor(Cursor cursor, IVTagInJobInstance dest) {
		// Overwrites each field the allocating overload reads, so the reused object carries none
		// of these values over from the row it held before.
		dest.rowId = cursor.getLong(cursor.getColumnIndex(ID));
		dest.detected = (cursor.getInt(cursor.getColumnIndex(TIJIDETECTED)) == 1);
		dest.tagName = cursor.getString(cursor.getColumnIndex(TIJITAGNAME));
		dest.tagRFID = cursor.getString(cursor.getColumnIndex(TIJIRFID));
		dest.jobUUID = cursor.getString(cursor.getColumnIndex(JOBI_UUID));
		dest.cloudUUID = cursor.getString(cursor.getColumnIndex("FOREIGN_UUID"));
		dest.syncTimestamp = cursor.getLong(cursor.getColumnIndex("DATABASE_TIMESTAMP"));
		
		dest.isExtraTag = (cursor.getInt(cursor.getColumnIndex(EXTRA_TAG)) == 1);
		dest.otherJobUUID = cursor.getString(cursor.getColumnIndex(OTHER_JOB_UUID));
		dest.isClean = (cursor.getInt(cursor.getColumnIndex("IS_CLEAN")) == 1);
		dest.scanType = cursor.getInt(cursor.getColumnIndex(scanType));
	}

	/**
	 * The branches cover every int. For example, version 15 falls in the 12 to 26 range and gets
	 * createTable12, so that table has IS_CLEAN but no scanType column.
	 */
	public static void onCreate(SQLiteDatabase database, int newDatabaseVersion) {
		if (newDatabaseVersion < 8){
			database.execSQL(createTagInJobInstanceTable);
		} else if (newDatabaseVersion >= 8 
				&& newDatabaseVersion < 12){
			database.execSQL(DataSourceTagInJobInstance.createTagInJobInstanceTable8);
		} else if (newDatabaseVersion >= 12 && newDatabaseVersion < 27) {
			database.execSQL(DataSourceTagInJobInstance.createTable12);
		} else if (newDatabaseVersion >= 27) {
			database.execSQL(DataSourceTagInJobInstance.createTable27);
		}
	}

	/**
	 * Only oldVersion decides which steps run, and they run in order. From 3, the table is dropped
	 * (its rows are lost) and rebuilt with the base layout, then all four later column steps
	 * follow; from 10, only the IS_CLEAN and scanType steps run. Adding a column twice fails in
	 * SQLite, which the version checks prevent.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion < 5){
			database.execSQL("DROP TABLE IF EXISTS " + TIJITABLE);  
			database.execSQL(createTagInJobInstanceTable);
		} 
		
		if (oldVersion < 8){
			database.execSQL(updateTagInJobInstanceTableTo8);
			database.execSQL(updateTagInJobInstanceTableTo8Extra1);
		}
		if (oldVersion < 12) {
			database.execSQL(DataSourceTagInJobInstance.upgradeTableTo12);
		}
		if (oldVersion < 27) {
			database.execSQL(DataSourceTagInJobInstance.upgradeTableTo27);
		}
	}
}
