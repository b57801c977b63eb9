/*
 * Keeps the links between tags and groups in a join table whose primary key is the (group id, tag
 * id) pair, so each pair is stored at most once. insertTagInGroup throws on a duplicate pair,
 * while updateTagInGroup replaces it. deleteTagInGroup removes a pair by matching both ids, and
 * queryForAllTagsInGroups reads every row back through parseTagInGroupFromCursor. onCreate must
 * have run on the database before these calls so the table exists.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * A class which provides methods to access the Many to Many relationship table.
 */
public class DataSourceTagInGroup extends SDBSyncableDataSource {
	// Instance variables
	private SQLiteDatabase myDatabase;
	private DataBaseHelper myDatabaseWrapper;
	
	// Table Instance Variables
	public final static String TIGTABLE = "TAG_IN_GROUP"; 
	/**
	 * The cascade clauses on both columns take effect only when SQLite foreign key support is
	 * turned on for the connection.
	 */
	public final static String TIGGROUPID = "TIGGROUPID"; 
	public final static String TIGTAGID = "TIGTAGID"; 

	// Tables Creation Strings
	private static final String createTagInGroupTable = 
		"CREATE TABLE IF NOT EXISTS " + TIGTABLE + "(" 
			+ TIGGROUPID + " INTEGER " 
					+ "CONSTRAINT FK_" + TIGGROUPID 
					+ " REFERENCES " + "GROUPTABLE" + "(_id) " 
					+ "ON DELETE CASCADE,"

			+ TIGTAGID + " INTEGER "
					+ "CONSTRAINT FK_" + TIGTAGID 
					+ " REFERENCES " + "TAG" + "(_id) "
					+ "ON DELETE CASCADE, "
			
			+ "PRIMARY KEY (" + TIGGROUPID + ", " + TIGTAGID + ")"
		+ ");";

	/**************Constructor**************/
	public DataSourceTagInGroup(SQLiteDatabase theDatabase,
			DataBaseHelper databaseWrapper) {
		this.myDatabase = theDatabase; // Set database instance variable
		this.myDatabaseWrapper = databaseWrapper;
	}

	/**************INSERT METHODS**************/
	public long insertTagInGroup(IVTagInGroup tagInGroup) {
		ContentValues values = new ContentValues();

		values.put(TIGTAGID, tagInGroup.tagRowId);
		values.put(TIGGROUPID, tagInGroup.groupRowId);

		// Flush to database
		long rowID = this.myDatabase.insertOrThrow(TIGTABLE, null, values);
		return rowID;
	}

	public long updateTagInGroup(IVTagInGroup tagInGroup) {
		ContentValues values = new ContentValues();

		values.put(TIGTAGID, tagInGroup.tagRowId);
		values.put(TIGGROUPID, tagInGroup.groupRowId);

		// Flush to database
		long rowID = this.myDatabase.insertWithOnConflict(TIGTABLE, 
				null,
				values,
				SQLiteDatabase.CONFLICT_REPLACE);
		// A replace deletes the old row for the same pair and inserts a new one, so the returned
		// row ID can differ from the old row's; it is -1 on an error.
		return rowID;
	}

	/**************DELETE METHODS**************/
	public int deleteTagInGroup(IVTagInGroup tagInGroup) {
		// Both ids must match, so the count is 0 when the pair is absent and at most 1 because of
		// the primary key.
		int count = this.myDatabase.delete(
				TIGTABLE, 
				TIGTAGID + " = ?" + " and " + 
				TIGGROUPID + " = ?",
				new String[] {
						String.valueOf(tagInGroup.tagRowId), 
						String.valueOf(tagInGroup.groupRowId)});

		return count;
	}

	/**************QUERY methods**************/
	public ArrayList<IVTagInGroup> queryForAllTagsInGroups() {
		ArrayList<IVTagInGroup> tagsinGroups = new ArrayList<IVTagInGroup>();
		Cursor cursor = this.myDatabase.rawQuery("select * from " + TIGTABLE, null);

		// Loop through all Rows and add to result list
		while (cursor.moveToNext()) {
			IVTagInGroup tagInGroup = parseTagInGroupFromCursor(cursor);
			tagsinGroups.add(tagInGroup);
		}
		cursor.close();

		return tagsinGroups;
	}

	/**************PRIVATE HELPER METHODS**************/
	private IVTagInGroup parseTagInGroupFromCursor(Cursor cursor) {
		// Columns are found by name, so the column order of select * does not matter.
		long tagID = cursor.getLong(
				cursor.getColumnIndex(TIGTAGID));

		long groupID = cursor.getLong(
				cursor.getColumnIndex(TIGGROUPID));

		IVTagInGroup theTagInGroup = new IVTagInGroup(
				tagID,
				groupID);
		return theTagInGroup;
	}

	// --- Creation Method for the Database Helper class
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DataSourceTagInGroup.createTagInGroupTable);
	}
	/**
	 * Left empty, so an upgrade never changes this table.
	 */
	public static void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
	}
}
