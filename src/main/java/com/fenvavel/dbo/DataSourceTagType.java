/*
 * Stores tag types, each a unique name with an optional image URL, in a SQLite table that exists
 * from schema version 24 onward. onCreate and onUpgrade both run the same CREATE IF NOT EXISTS
 * statement. Inserts skip names already present, while updates replace by row id or name.
 * queryForAllTagTypes reads rows through parseObjectFromCursor and returns only the names.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DataSourceTagType extends SDBSyncableDataSource {
	public static final String ID 						= "_id";

	public static final String TAGTYPETABLE 				= "TAGTYPE";

	//TagTypeTable
	public static final String TAGTYPENAME				= "TAGTYPENAME";
	public static final String IMAGEURL					= "IMAGEURL";


	public static final String createTagTypeTable24 = "CREATE TABLE IF NOT EXISTS " + TAGTYPETABLE 
			+ "(" 
			+ ID 					  + " INTEGER NOT NULL,"
			+ TAGTYPENAME 			  + " TEXT NOT NULL UNIQUE,"
			+ IMAGEURL 				  + " TEXT,"
			+ " PRIMARY KEY (" + ID + "));" ;

	private SQLiteDatabase myDatabase;
	public DataSourceTagType(SQLiteDatabase database) {
		super();
		this.myDatabase = database;
	}

	/**
	 * For a target version below 24, no table is created.
	 */
	public static void onCreate(SQLiteDatabase database, int newVersion) {
		if(newVersion >= 24) {
			database.execSQL(DataSourceTagType.createTagTypeTable24);
		}
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion < 24){
				database.execSQL(createTagTypeTable24);
			}
	}

	/**
	 * _id is left to SQLite; when the name already exists, the insert is skipped and -1 is
	 * returned.
	 */
	public long insertTagType(TagType tagType){
		ContentValues values = new ContentValues();
		values.put(TAGTYPENAME, tagType.typeName);

		values.put(IMAGEURL, tagType.imageURL);


		return this.myDatabase.insertWithOnConflict(
				TAGTYPETABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * CONFLICT_REPLACE deletes any row matching this rowId or this name, then inserts the given
	 * values.
	 */
	public long updateTagType(TagType tagType){
		ContentValues values = new ContentValues();
		values.put(ID, tagType.rowId);
		values.put(TAGTYPENAME, tagType.typeName);

		values.put(IMAGEURL, tagType.imageURL);


		return this.myDatabase.insertWithOnConflict(
				TAGTYPETABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Deletes every row and returns how many were removed.
	 */
	public int clearTable(){
		return this.myDatabase.delete(TAGTYPETABLE, null, null);
	}

	private TagType parseObjectFromCursor(Cursor cursor){
		TagType dbo = new TagType();

		dbo.rowId = cursor.getInt(cursor.getColumnIndex(ID));
		dbo.typeName = cursor.getString(cursor.getColumnIndex(TAGTYPENAME));
		dbo.imageURL = cursor.getString(cursor.getColumnIndex(IMAGEURL));

		return dbo;
	}
	
	/**
	 * Sorted ascending by TAGTYPENAME; the image URL is parsed but dropped from the result.
	 */
	public ArrayList<String> queryForAllTagTypes(){
		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = this.myDatabase.rawQuery("select * " +
				" from " + TAGTYPETABLE +
				" order by " + TAGTYPENAME, null);
		while (cursor.moveToNext()){
			TagType tagType = parseObjectFromCursor(cursor);
			result.add(tagType.typeName);

		}

		cursor.close();
		return result;
	}
}
