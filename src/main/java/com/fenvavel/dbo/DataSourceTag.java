/*
 * Maps tag objects to and from the TAG table of an Android SQLite database, and holds the SQL that
 * builds and migrates that table. The instance methods share the one database given to the
 * constructor. Inserts and updates turn an IVTag into ContentValues; queries read TAG alone or
 * joined with TAG_IN_GROUP, TAG_IN_JOB and JOB, and the list and single-tag queries rebuild each
 * row by column name in parseTagFromCursor. Methods that return a Cursor leave closing it to the
 * caller, while the others close their own. The static onCreate and onUpgrade are driven by schema
 * version numbers: onCreate builds the table as one version defines it, and onUpgrade applies each
 * later step in ascending order.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Each instance only wraps a database that is already open; nothing in this class opens or closes
 * it.
 */
public class DataSourceTag extends SDBSyncableDataSource {
	/*
	 * List of column names in the tag table...
	 */
	public static final String TAGTABLE = "TAG";
	/**
	 * _id is declared INTEGER and is the table's primary key, so SQLite uses it as the rowid, and
	 * the insert methods return its value.
	 */
	public static final String ID = "_id";
	/**
	 * This column stores IVTag.rfidNumber. It is UNIQUE in every create statement before
	 * createTagTable26, which drops that constraint along with the one on TAG_NAME.
	 */
	public static final String TAGRFID = "TAG_ID";
    public static final String TAGNAME = "TAG_NAME";
    public static final String BARCODE = "BARCODE";
    public static final String EQUIPMENT_TYPE = "EQUIPMENT_TYPE";
    public static final String NOTES = "NOTES"; // Probably a better name for this would be Additional details
    /**
     * Added at version 23 as NOT NULL DEFAULT '0', so rows that existed before that step read back
     * as 0 here and in getOldestTagExtraTimestamp.
     */
    public static final String EXTRA_FIELDS_TIMESTAMP = "EXTRA_FIELDS_TIMESTAMP";

    /**
     * These camelCase constants are used verbatim as column names. They were added at version 25,
     * and queryForTagsNotSynced compares latestLocationTimestamp against the last sync time.
     */
    public static final String latestLocationTimestamp = "latestLocationTimestamp";
    public static final String latestLocationUUID = "latestLocationUUID";
    public static final String latestLocationName = "latestLocationName";
		
    /**
     * This handle is shared by every instance method. The static schema methods take their own
     * database parameter instead.
     */
    private SQLiteDatabase myDatabase;
	
	/*
	 * This SQL string defines the creation of the tag table
	 * of the database.
	 */
	
	public static final String createTagTable = "CREATE TABLE IF NOT EXISTS " + TAGTABLE + "(" + ID + " INTEGER NOT NULL," + TAGRFID + " TEXT NOT NULL UNIQUE," + TAGNAME + " TEXT NOT NULL UNIQUE,DATABASE_TIMESTAMP LONG,FOREIGN_UUID TEXT NOT NULL UNIQUE, PRIMARY KEY (_id));";

	/**
	 * The numeric suffix is the schema version whose columns the statement matches. onCreate picks
	 * one of these, so a fresh table equals a table upgraded to that version by the ALTER
	 * statements below.
	 */
	public static final String createTagTable12 = "CREATE TABLE IF NOT EXISTS " + TAGTABLE + "(" + ID + " INTEGER NOT NULL," + TAGRFID + " TEXT NOT NULL UNIQUE," + TAGNAME + " TEXT NOT NULL UNIQUE,DATABASE_TIMESTAMP LONG,FOREIGN_UUID TEXT NOT NULL UNIQUE,IS_CLEAN INT NOT NULL DEFAULT '0', PRIMARY KEY (_id));";
	public static final String createTagTable15 = "CREATE TABLE IF NOT EXISTS " + TAGTABLE + "(" + ID + " INTEGER NOT NULL," + TAGRFID + " TEXT NOT NULL UNIQUE," + TAGNAME + " TEXT NOT NULL UNIQUE,DATABASE_TIMESTAMP LONG,FOREIGN_UUID TEXT NOT NULL UNIQUE,IS_CLEAN INT NOT NULL DEFAULT '0'," + BARCODE + " TEXT,  PRIMARY KEY (_id));";
	public static final String createTagTable19 = "CREATE TABLE IF NOT EXISTS " + TAGTABLE + "(" + ID + " INTEGER NOT NULL," + TAGRFID + " TEXT NOT NULL UNIQUE," + TAGNAME + " TEXT NOT NULL UNIQUE,DATABASE_TIMESTAMP LONG,FOREIGN_UUID TEXT NOT NULL UNIQUE,IS_CLEAN INT NOT NULL DEFAULT '0'," + BARCODE + " TEXT, " + EQUIPMENT_TYPE + " TEXT,  PRIMARY KEY (_id));";
	public static final String createTagTable23 = "CREATE TABLE IF NOT EXISTS " + TAGTABLE + "(" + ID + " INTEGER NOT NULL," + TAGRFID + " TEXT NOT NULL UNIQUE," + TAGNAME + " TEXT NOT NULL UNIQUE,DATABASE_TIMESTAMP LONG,FOREIGN_UUID TEXT NOT NULL UNIQUE,IS_CLEAN INT NOT NULL DEFAULT '0'," + BARCODE + " TEXT, " + EQUIPMENT_TYPE + " TEXT, " + NOTES + " TEXT, " + EXTRA_FIELDS_TIMESTAMP + " LONG NOT NULL DEFAULT '0',  PRIMARY KEY (_id));";
    public static final String createTagTable25 = "CREATE TABLE IF NOT EXISTS " + TAGTABLE + "(" + ID + " INTEGER NOT NULL," + TAGRFID + " TEXT NOT NULL UNIQUE," + TAGNAME + " TEXT NOT NULL UNIQUE,DATABASE_TIMESTAMP LONG,FOREIGN_UUID TEXT NOT NULL UNIQUE,IS_CLEAN INT NOT NULL DEFAULT '0'," + BARCODE + " TEXT, " + EQUIPMENT_TYPE + " TEXT, " + NOTES + " TEXT, " + EXTRA_FIELDS_TIMESTAMP + " LONG NOT NULL DEFAULT '0', " + latestLocationName + " TEXT, " + latestLocationTimestamp + " LONG NOT NULL DEFAULT '0', " + latestLocationUUID + " TEXT,  PRIMARY KEY (_id));";

	// tag id and name can now be duplicates with no constraints.
    public static final String createTagTable26 = "CREATE TABLE IF NOT EXISTS " + TAGTABLE + "(" + ID + " INTEGER NOT NULL," + TAGRFID + " TEXT NOT NULL," + TAGNAME + " TEXT NOT NULL,DATABASE_TIMESTAMP LONG,FOREIGN_UUID TEXT NOT NULL UNIQUE,IS_CLEAN INT NOT NULL DEFAULT '0'," + BARCODE + " TEXT, " + EQUIPMENT_TYPE + " TEXT, " + NOTES + " TEXT, " + EXTRA_FIELDS_TIMESTAMP + " LONG NOT NULL DEFAULT '0', " + latestLocationName + " TEXT, " + latestLocationTimestamp + " LONG NOT NULL DEFAULT '0', " + latestLocationUUID + " TEXT,  PRIMARY KEY (_id));";

    /**
     * SQLite's ADD COLUMN rejects a NOT NULL column unless it has a non-null default, which is why
     * IS_CLEAN and the two timestamp columns carry DEFAULT '0'.
     */
    public static final String upgradeTagTableTo12 = "ALTER TABLE " + TAGTABLE + " ADD IS_CLEAN INT NOT NULL DEFAULT '0'";
    public static final String upgradeTagTableTo15 = "ALTER TABLE " + TAGTABLE + " ADD " + BARCODE + " TEXT";
    public static final String upgradeTagTableTo19 = "ALTER TABLE " + TAGTABLE + " ADD " + EQUIPMENT_TYPE + " TEXT";
    public static final String upgradeTagTableTo23 = "ALTER TABLE " + TAGTABLE + " ADD " + NOTES + " TEXT";
    public static final String upgradeTagTableTo23Extra1 = "ALTER TABLE " + TAGTABLE + " ADD " + EXTRA_FIELDS_TIMESTAMP + " LONG NOT NULL DEFAULT '0'";
    public static final String upgradeTagTableTo25 = "ALTER TABLE " + TAGTABLE + " ADD " + latestLocationName + " TEXT";
    public static final String upgradeTagTableTo25Extra1 = "ALTER TABLE " + TAGTABLE + " ADD " + latestLocationTimestamp + " LONG NOT NULL DEFAULT '0'";
    public static final String upgradeTagTableTo25Extra2 = "ALTER TABLE " + TAGTABLE + " ADD " + latestLocationUUID + " TEXT";

	/**
	 * Before each TAG row is deleted, this trigger removes DISPATCHLIST rows whose
	 * DISPATCH_TAG_RFID equals the row's TAG_ID value. The match is on RFID text, not on _id or
	 * UUID.
	 */
	private static final String createTagDispatchDeleteTrigger = "CREATE TRIGGER IF NOT EXISTS dispatch_delete BEFORE DELETE ON " + DataSourceTag.TAGTABLE + " FOR EACH ROW BEGIN " + " DELETE from DISPATCHLIST WHERE DISPATCH_TAG_RFID = OLD." + DataSourceTag.TAGRFID + ";" + "  END;";
	/**
	 * The companion trigger removes the deleted tag's TAG_IN_JOB rows, matching FOREIGN_TAG_UUID
	 * to the row's FOREIGN_UUID.
	 */
	private static final String createTagTagInJobDeleteTrigger = "CREATE TRIGGER IF NOT EXISTS tij_delete BEFORE DELETE ON " + DataSourceTag.TAGTABLE + " FOR EACH ROW BEGIN " + " DELETE from TAG_IN_JOB WHERE FOREIGN_TAG_UUID = OLD.FOREIGN_UUID;" + "  END;";

	/**
	 * Plain CREATE INDEX fails if the index already exists, so each create or upgrade path must
	 * run these exactly once on each TAG table it builds.
	 */
	public static final String createRFIDIndex = "CREATE INDEX tagRFIDIndex on " + TAGTABLE + " (" + TAGRFID + ")";
	public static final String createNameIndex = "CREATE INDEX tagNameIndex on " + TAGTABLE + " (" + TAGNAME + ")";
	public static final String createUUIDIndex = "CREATE INDEX tagUUIDIndex on " + TAGTABLE + " (FOREIGN_UUID)";
	
	/**
	 * Keeps the handle only; no SQL runs here.
	 */
	public DataSourceTag(SQLiteDatabase db)
	{
		myDatabase = db;
	}
	
	// Add a tag to the database
	public long insertTag(IVTag tag)
	{
		/*
		 * ContentValues is basically just a HashMap that ties
		 * the tag table column names to the values that are being
		 * put into the database 
		 */
		
		ContentValues initialValues = new ContentValues();
		
		// _id is left out, so SQLite assigns the next rowid. insertOrThrow raises SQLException on
		// a constraint failure, such as a FOREIGN_UUID that is already stored.
		initialValues.put(TAGRFID, tag.rfidNumber);
		initialValues.put(TAGNAME, tag.name);
		initialValues.put("FOREIGN_UUID", tag.cloudUUID);
		initialValues.put("DATABASE_TIMESTAMP", tag.syncTimestamp);
		initialValues.put("IS_CLEAN", tag.isClean);
        initialValues.put(BARCODE, tag.barcode);
        initialValues.put(EQUIPMENT_TYPE, tag.equipmentType);
        initialValues.put(NOTES, tag.equipmentNotes);
        initialValues.put(EXTRA_FIELDS_TIMESTAMP, tag.extraFieldsTimestamp);
		initialValues.put(latestLocationName, tag.latestLocationName);
		initialValues.put(latestLocationTimestamp, tag.latestLocationTimestamp);
		initialValues.put(latestLocationUUID, tag.latestLocationUUID);

		// Insert into database. Throws if things go wrong. 
		// On successful insert, contains rowID of inserted row 
		return myDatabase.insertOrThrow(TAGTABLE, null, initialValues);
	}
	
	// Add a tag to the Database, but don't break if it already exists
    // return -1 if the tag is already in the database
	public long insertOrIgnore(IVTag tag)
	{
		/*
		 * ContentValues is basically just a HashMap that ties
		 * the tag table column names to the values that are being
		 * put into the database 
		 */
		
		ContentValues initialValues = new ContentValues();
		
		// The mapping is identical to insertTag. Under CONFLICT_IGNORE, a uniqueness clash
		// (FOREIGN_UUID, plus TAG_ID and TAG_NAME before version 26) skips the row instead of
		// throwing.
		initialValues.put(TAGRFID, tag.rfidNumber);
		initialValues.put(TAGNAME, tag.name);
		initialValues.put("FOREIGN_UUID", tag.cloudUUID);
		initialValues.put("DATABASE_TIMESTAMP", tag.syncTimestamp);
		initialValues.put("IS_CLEAN", tag.isClean);
        initialValues.put(BARCODE, tag.barcode);
        initialValues.put(EQUIPMENT_TYPE, tag.equipmentType);
        initialValues.put(NOTES, tag.equipmentNotes);
        initialValues.put(EXTRA_FIELDS_TIMESTAMP, tag.extraFieldsTimestamp);
		initialValues.put(latestLocationName, tag.latestLocationName);
		initialValues.put(latestLocationTimestamp, tag.latestLocationTimestamp);
		initialValues.put(latestLocationUUID, tag.latestLocationUUID);
		
		// Insert into database. Can return -1 if things go wrong. 
		// On successful insert, contains rowID of inserted row 
        // return -1 if the tag is already in the database
		return myDatabase.insertWithOnConflict(TAGTABLE, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Unlike the inserts, this puts rowId into _id, so the row is written under that key.
	 */
	public long updateTag(IVTag tag)
	{
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(ID, tag.rowId);
		initialValues.put(TAGRFID, tag.rfidNumber);
		initialValues.put(TAGNAME, tag.name);
		initialValues.put("FOREIGN_UUID", tag.cloudUUID);
		initialValues.put("DATABASE_TIMESTAMP", tag.syncTimestamp);
		initialValues.put("IS_CLEAN", tag.isClean);
        initialValues.put(BARCODE, tag.barcode);
        initialValues.put(EQUIPMENT_TYPE, tag.equipmentType);
        initialValues.put(NOTES, tag.equipmentNotes);
        initialValues.put(EXTRA_FIELDS_TIMESTAMP, tag.extraFieldsTimestamp);
		initialValues.put(latestLocationName, tag.latestLocationName);
		initialValues.put(latestLocationTimestamp, tag.latestLocationTimestamp);
		initialValues.put(latestLocationUUID, tag.latestLocationUUID);

		// CONFLICT_REPLACE first deletes any row that clashes on _id or on FOREIGN_UUID, then
		// inserts, so one call either overwrites or creates. The returned value is the rowid, or
		// -1 on failure, rather than a count of updated rows.
		return myDatabase.insertWithOnConflict(TAGTABLE, null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	// Deletes a tag from the database based on _id property
	public int deleteTag(IVTag tag)
	{
		// Returns the number of deleted rows
		return myDatabase.delete(TAGTABLE, ID + " = ?", new String[] {String.valueOf(tag.rowId)});
	}
	
	// queries for a tag by a given id and returns the Tag
	public IVTag queryForTag(long tagID)
	{
		// tagID is a long, so concatenating it can only produce a number in the SQL text. A
		// missing row leaves moveToFirst false, and the method returns null.
		String query = "select * from " + TAGTABLE + " where " + ID + " = " + tagID;
		
		Cursor cursor = myDatabase.rawQuery(query, null);
		
		IVTag ivTag = null;
		
		
		
		if( cursor.moveToFirst() )
		{
			ivTag = parseTagFromCursor(cursor);
		}
		
		cursor.close();
		
		return ivTag;
	}
	
	public IVTag queryForTagByUUID(String uuid)
	{
		String query = "select * from " + TAGTABLE + " where FOREIGN_UUID = ? limit 1";
		
		// String.valueOf turns a null uuid into the text "null" rather than binding SQL NULL. The
		// result is null when no row matches.
		Cursor cursor = myDatabase.rawQuery(query, new String[] {String.valueOf(uuid)});
		
		IVTag ivTag = null;
		
		if (cursor.moveToFirst()) {
			ivTag = parseTagFromCursor(cursor);		
		}
		
		cursor.close();
		
		return ivTag;
	}
	
	public IVTag queryForTagByRFID(String tagRFID)
	{
		// "1" is the LIMIT argument. From version 26 several rows may share an RFID, and with no
		// ORDER BY, SQLite decides which one comes back.
		Cursor cursor = myDatabase.query(TAGTABLE, null, TAGRFID + "=?", new String[] {tagRFID}, null, null, null, "1");
		
		IVTag ivTag = null;
		
		if( cursor.moveToFirst() )
		{
			ivTag = parseTagFromCursor(cursor);
		}
		
		cursor.close();
		
		return ivTag;
	}
	
	public IVTag queryForTagByName(String tagName)
	{
		// Names stopped being unique at version 26, so this returns one arbitrary match among
		// duplicates, or null if there are none.
		Cursor cursor = myDatabase.query(TAGTABLE, null, TAGNAME + "=?", new String[] {tagName}, null, null, null, "1");
		
		IVTag ivTag = null;
		
		if( cursor.moveToFirst() )
		{
			ivTag = parseTagFromCursor(cursor);
		}
		
		cursor.close();
		
		return ivTag;
	}

    public IVTag queryForTagByBarcode(String barcode) {
        // BARCODE has no UNIQUE constraint in any version, so the same single-row, unordered rule
        // applies.
        Cursor cursor = myDatabase.query(TAGTABLE, null, BARCODE + "=?", new String[] {barcode}, null, null, null, "1");

        IVTag ivTag = null;

        if( cursor.moveToFirst() )
        {
            ivTag = parseTagFromCursor(cursor);
        }

        cursor.close();

        return ivTag;
    }
	
	// Query for all of the tags in the Tag table of the database
	public ArrayList<IVTag> queryForAllTags()
	{
		ArrayList<IVTag> allTags = new ArrayList<IVTag>();
		
		String query = "select * from " + TAGTABLE;
		
		Cursor cursor = myDatabase.rawQuery(query, null);
		
		// A fresh cursor sits before the first row, so moveToNext visits every row. An empty table
		// yields an empty list, never null.
		while( cursor.moveToNext() )
		{
			allTags.add(parseTagFromCursor(cursor));
		}
		
		cursor.close();
		
		return allTags;
	}
	
	// Returns a cursor over all of the tags; the caller closes it
	public Cursor queryForAllTagsCursor()
	{		
		String query = "select * from " + TAGTABLE;
		
		return myDatabase.rawQuery(query, null);
	}
	
	/**
	 * With doubleSync, every row is returned. Otherwise a row qualifies when either timestamp is
	 * strictly newer: with lastSyncTimestamp 1000, a row with DATABASE_TIMESTAMP 1200 is picked,
	 * and so is a row with DATABASE_TIMESTAMP 900 and latestLocationTimestamp 1100.
	 */
	public Cursor queryForTagsNotSynced(boolean doubleSync, long lastSyncTimestamp)
	{
		// Selects every tag on a double sync, otherwise the tags changed or moved since the last sync
		String query = doubleSync ? "select * from " + TAGTABLE : "select * from " + TAGTABLE + " where DATABASE_TIMESTAMP > " + lastSyncTimestamp + " or " + latestLocationTimestamp + " > " + lastSyncTimestamp;
		return myDatabase.rawQuery(query, null);
	}
	
	// This query selects all of the tags that are not currently in any group from the Tag table
		public ArrayList<IVTag> queryForTagsNotInAnyGroup()
		{					
			ArrayList<IVTag> allTags = new ArrayList<IVTag>();
			
			// The subquery collects the _id of every tag that has at least one TAG_IN_GROUP row.
			// The outer NOT IN keeps the rest, sorted by TAG_NAME.
			String queryTags = "select * from " + TAGTABLE + " where " + ID + " not in (select " + ID +
					" from " + TAGTABLE + ", TAG_IN_GROUP" + 
					" where TAG_IN_GROUP.TIGTAGID" + 
					" = " + TAGTABLE + "." + ID + ")  order by " + TAGNAME;
			
			Cursor cursor = myDatabase.rawQuery(queryTags, null);
			
			
			while( cursor.moveToNext() )
			{
				allTags.add(parseTagFromCursor(cursor));
			}
			
			cursor.close();
			
			return allTags;
		}
	
	// Selects the tags in the given group, ordered by name
	// ASSUMES that group is not null
	public ArrayList<IVTag> queryForTagsInGroup( IVGroup group)
	{
		
			// The inner select lists this group's tag ids, and joining it to TAG on _id returns
			// those tags by name. group.rowId is a long, so it is written straight into the SQL.
			String queryTags = "select * from " +
					"(select TIGTAGID" + 
					" from TAG_IN_GROUP" + 
					" where TIGGROUPID" +
					" = " + group.rowId + "), " +
					TAGTABLE +
					" where TIGTAGID = " + TAGTABLE + "." + ID +
					" order by " + TAGNAME;	
			
			ArrayList<IVTag> tags = new ArrayList<IVTag>();
			
			Cursor cursor = myDatabase.rawQuery(queryTags, null);
			
			while( cursor.moveToNext() )
			{
				tags.add(parseTagFromCursor(cursor));
			}
			
			cursor.close();
			
			return tags;
	}
	
	// ASSUMES that group and job are not null
	public ArrayList<IVTag> queryForTagsInGroupInJob( IVGroup group, IVJob job)
	{
		// Rows of this job with TIJ_END <= TIJ_START are joined to this group's rows on tag id,
		// then to TAG. For example, a TAG_IN_JOB row with TIJ_START 500 and TIJ_END 0 counts,
		// while one with TIJ_END 900 does not. No ORDER BY is applied.
		String queryTags = 
				"select distinct * from " +
				"(select * from " +
				"(select * from TAG_IN_JOB" + 
				" where TIJJOBID" +
				" = " + job.rowId + " and TIJ_END <= TIJ_START" +
				" ), (select * from " +
				"TAG_IN_GROUP" + 
				" where TIGGROUPID" + 
				" = " + group.rowId  + ") " +
				"where TIJTAGID = TIGTAGID" + 
				"), " + TAGTABLE +
				" where TIGTAGID = " + TAGTABLE + "._ID";

		ArrayList<IVTag> tags = new ArrayList<IVTag>();
		
		Cursor cursor = myDatabase.rawQuery(queryTags, null);
		
		while( cursor.moveToNext() )
		{
			tags.add(parseTagFromCursor(cursor));
		}
		
		cursor.close();
		
		return tags;
	}
	
	// ASSUMES that job is not null
	public Cursor queryForTagsInJobNotRemoved( IVJob job)
	{
		// This uses the same TIJ_END <= TIJ_START filter as the other job queries. The cursor
		// stays open and is sorted by name, so the caller must close it.
		String queryTags = 
				"select * from " +
				"(select TIJTAGID from " + 
				"TAG_IN_JOB" + 
				" where TIJJOBID" + 
				" = " + job.rowId + " AND TIJ_END <= TIJ_START" + "), " +
				TAGTABLE +
				" where TIJTAGID = " + TAGTABLE + "." + ID +
				" order by " + TAGNAME;
		
		return myDatabase.rawQuery(queryTags, null);
	}
	
	// ASSUMES that job is not null
	public ArrayList<IVTag> queryForTagsNotInJob( IVJob job)
	{
		
		// This is the complement of queryForTagsInJobNotRemoved: it returns every tag whose _id
		// has no qualifying row in this job, including tags whose job rows all have TIJ_END after
		// TIJ_START.
		String queryTagsNotInJob = 
				"select * from " + 
				TAGTABLE + 
				" where " + ID + " NOT IN (select TIJTAGID" + 
				" from TAG_IN_JOB" +
				" where TIJJOBID" +
				" = " + job.rowId + " AND TIJ_END <= TIJ_START" + " ) order by " + TAGNAME;
		
		ArrayList<IVTag> tags = new ArrayList<IVTag>();
				
		Cursor cursor = myDatabase.rawQuery(queryTagsNotInJob, null);
		
		while( cursor.moveToNext() )
		{
			tags.add(parseTagFromCursor(cursor));
		}
		
		cursor.close();
		
		return tags;
	}

	public ArrayList<IVTag> queryForTagsNotInAnyActiveJob()
	{
		
		// A tag is left out only if it has a TAG_IN_JOB row with TIJ_END strictly below TIJ_START
		// in a JOB whose JOB_TYPE is 2. Equal start and end values do not exclude it here, unlike
		// the <= filter in the other job queries.
		String queryTagsNotInAnyActiveJob =
                "select * from " +
                TAGTABLE +
                " WHERE " + ID + " NOT IN (select " + TAGTABLE + "." + ID +
                " from " + TAGTABLE + " inner join TAG_IN_JOB on " + TAGTABLE + "." + ID + " = TIJTAGID" +
				" inner join JOB on JOB._id = TIJJOBID" +
                " where + TIJ_END < TIJ_START and JOB_TYPE = 2)";

		ArrayList<IVTag> tags = new ArrayList<IVTag>();

		Cursor cursor = myDatabase.rawQuery(queryTagsNotInAnyActiveJob, null);

		while( cursor.moveToNext() )
		{
			tags.add(parseTagFromCursor(cursor));
		}

		cursor.close();

		return tags;
	}
	
	// ASSUMES that job is not null
	public ArrayList<IVTag> queryForTagsNotInAnyGroupInJob(IVJob job)
	{
		// The first part gathers the job's qualifying tags. The NOT IN part removes any tag whose
		// id also appears in TAG_IN_GROUP alongside those same job rows. What remains are the
		// job's tags that belong to no group, returned unordered.
		String queryTagNotInAnyGroupInJob = 
				"select * from " +
				"(select * from " + 
				"(select TIJTAGID" + 
				" from TAG_IN_JOB" +
                " where TIJJOBID = " + job.rowId + " and TIJ_END <= TIJ_START" + " ), " +
				TAGTABLE +
				" where TIJTAGID = " + ID + 
				" ) where + " + ID + " not in (select TIGTAGID from (select * from " +
				"TAG_IN_JOB" + 
				" where TIJJOBID = " + job.rowId + " and TIJ_END <= TIJ_START" + " ), " +
				"TAG_IN_GROUP" +
				" where TIJTAGID = TIGTAGID)";

		ArrayList<IVTag> tags = new ArrayList<IVTag>();

		Cursor cursor = myDatabase.rawQuery(queryTagNotInAnyGroupInJob, null);
		
		while( cursor.moveToNext() )
		{
			tags.add(parseTagFromCursor(cursor));
		}
		
		cursor.close();
		
		return tags;
	}

    public long getOldestTagExtraTimestamp(){
        long oldestTagTimestamp = 0;

        // MIN over an empty table still returns one row holding NULL, so moveToFirst succeeds, and
        // the result comes from getLong on that NULL rather than from the initial 0.
        String queryMinExtraFieldsTimeStamp = "select MIN(" + EXTRA_FIELDS_TIMESTAMP + ") from " + TAGTABLE;
        Cursor cursor = myDatabase.rawQuery(queryMinExtraFieldsTimeStamp, null);

        if( cursor.moveToFirst() )
        {
            oldestTagTimestamp = cursor.getLong(0);
        }

        cursor.close();

        return oldestTagTimestamp;
    }

	/**
	 * Columns are located by name, so the cursor must carry every TAG column. Extra columns from
	 * joined tables, as in the group and job queries, are ignored.
	 */
	private IVTag parseTagFromCursor( Cursor cursor)
	{
		long rowId = cursor.getLong(cursor.getColumnIndex(DataSourceTag.ID));
		String RFID = cursor.getString(cursor.getColumnIndex(DataSourceTag.TAGRFID));
		String name = cursor.getString(cursor.getColumnIndex(DataSourceTag.TAGNAME));
		String uuid = cursor.getString(cursor.getColumnIndex("FOREIGN_UUID"));
		long timestamp = cursor.getLong(cursor.getColumnIndex("DATABASE_TIMESTAMP"));
        String barcode = cursor.getString(cursor.getColumnIndex(DataSourceTag.BARCODE));

		IVTag tag = new IVTag(rowId,
				RFID,
				name,
				uuid,
				timestamp);

        // Only a stored 1 reads as clean; 0 and any other value give false.
        tag.isClean = cursor.getInt(cursor.getColumnIndex("IS_CLEAN")) == 1 ? true : false;
        tag.barcode = barcode;
        tag.equipmentType = cursor.getString(cursor.getColumnIndex(DataSourceTag.EQUIPMENT_TYPE));
        tag.equipmentNotes = cursor.getString(cursor.getColumnIndex(DataSourceTag.NOTES));
        tag.extraFieldsTimestamp = cursor.getLong(cursor.getColumnIndex(DataSourceTag.EXTRA_FIELDS_TIMESTAMP));

        tag.latestLocationName = cursor.getString(cursor.getColumnIndex(DataSourceTag.latestLocationName));
        tag.latestLocationTimestamp = cursor.getLong(cursor.getColumnIndex(DataSourceTag.latestLocationTimestamp));
        tag.latestLocationUUID = cursor.getString(cursor.getColumnIndex(DataSourceTag.latestLocationUUID));
				
		return tag;
	}

    /**
     * Fills the caller's tag in place from the cursor's current row, without moving the cursor.
     * Every field is overwritten.
     */
    public void parseTagFromCursor(Cursor cursor, IVTag tag) {
        tag.rowId = cursor.getLong(cursor.getColumnIndex(DataSourceTag.ID));
        tag.rfidNumber = cursor.getString(cursor.getColumnIndex(DataSourceTag.TAGRFID));
        tag.name = cursor.getString(cursor.getColumnIndex(DataSourceTag.TAGNAME));
        tag.cloudUUID = cursor.getString(cursor.getColumnIndex("FOREIGN_UUID"));
        tag.syncTimestamp = cursor.getLong(cursor.getColumnIndex("DATABASE_TIMESTAMP"));
        tag.isClean = cursor.getInt(cursor.getColumnIndex("IS_CLEAN")) == 1 ? true : false;
        tag.barcode = cursor.getString(cursor.getColumnIndex(DataSourceTag.BARCODE));
        tag.equipmentType = cursor.getString(cursor.getColumnIndex(DataSourceTag.EQUIPMENT_TYPE));
        tag.equipmentNotes = cursor.getString(cursor.getColumnIndex(DataSourceTag.NOTES));
        tag.extraFieldsTimestamp = cursor.getLong(cursor.getColumnIndex(DataSourceTag.EXTRA_FIELDS_TIMESTAMP));
        tag.latestLocationName = cursor.getString(cursor.getColumnIndex(DataSourceTag.latestLocationName));
        tag.latestLocationTimestamp = cursor.getLong(cursor.getColumnIndex(DataSourceTag.latestLocationTimestamp));
        tag.latestLocationUUID = cursor.getString(cursor.getColumnIndex(DataSourceTag.latestLocationUUID));
    }

	/**
	 * Reads onward from the cursor's current position, adding at most limit tags. A limit of 0 or
	 * less adds nothing.
	 */
	public void parseTagsFromCursor( Cursor cursor, ArrayList<IVTag> tags,int limit) {
		IVTag tag;
		int i = 0;
		// i < limit is tested first, so once the limit is reached the cursor is not advanced. The
		// next call therefore resumes at the next unread row: 120 rows with limit 50 give batches
		// of 50, 50 and 20.
		while( i < limit && cursor.moveToNext() )
		{
			// These placeholder values are all overwritten below. They only satisfy the
			// constructor.
			tag = new IVTag(-1, "", "", "", 0);
			tag.rowId = cursor.getLong(cursor.getColumnIndex(DataSourceTag.ID));
			tag.rfidNumber = cursor.getString(cursor.getColumnIndex(DataSourceTag.TAGRFID));
			tag.name = cursor.getString(cursor.getColumnIndex(DataSourceTag.TAGNAME));
			tag.cloudUUID = cursor.getString(cursor.getColumnIndex("FOREIGN_UUID"));
			tag.syncTimestamp = cursor.getLong(cursor.getColumnIndex("DATABASE_TIMESTAMP"));
            tag.isClean = cursor.getInt(cursor.getColumnIndex("IS_CLEAN")) == 1 ? true : false;
			tag.barcode = cursor.getString(cursor.getColumnIndex(DataSourceTag.BARCODE));
			tag.equipmentType = cursor.getString(cursor.getColumnIndex(DataSourceTag.EQUIPMENT_TYPE));
			tag.equipmentNotes = cursor.getString(cursor.getColumnIndex(DataSourceTag.NOTES));
			tag.extraFieldsTimestamp = cursor.getLong(cursor.getColumnIndex(DataSourceTag.EXTRA_FIELDS_TIMESTAMP));
            tag.latestLocationName = cursor.getString(cursor.getColumnIndex(DataSourceTag.latestLocationName));
            tag.latestLocationTimestamp = cursor.getLong(cursor.getColumnIndex(DataSourceTag.latestLocationTimestamp));
            tag.latestLocationUUID = cursor.getString(cursor.getColumnIndex(DataSourceTag.latestLocationUUID));

			tags.add(tag);
			i++;
		}
	}
	
	/**
	 * Creates TAG as it stood at schema version newVersion, so onUpgrade's steps for later
	 * versions apply to it unchanged. Triggers exist from version 7 and indexes from 17, matching
	 * the onUpgrade blocks for older versions.
	 */
	public static void onCreate( SQLiteDatabase db, int newVersion)
	{
		// Execute the SQL commands to create the database table(s)
		// relating to tags in the database
        if( newVersion < 12 ) {
            // Exactly one branch runs for any version; for example, newVersion 20 takes
            // createTagTable19, then gets the triggers and indexes below.
            db.execSQL(DataSourceTag.createTagTable);
        } else if( newVersion >= 12 && newVersion < 15 ) {
            db.execSQL(DataSourceTag.createTagTable12);
        } else if( newVersion >= 15 && newVersion < 19 ) {
            db.execSQL(DataSourceTag.createTagTable15);
        } else if( newVersion >= 19 && newVersion < 23 ) {
            db.execSQL(DataSourceTag.createTagTable19);
        } else if( newVersion >= 23 && newVersion < 25 ) {
            db.execSQL(DataSourceTag.createTagTable23);
        } else if( newVersion == 25 ) {
            db.execSQL(DataSourceTag.createTagTable25);
        } else if( newVersion >= 26 ) {
            db.execSQL(DataSourceTag.createTagTable26);
        }

        // Triggers and indexes are added to match what onUpgrade would have added by this version,
        // so a version 5 table has neither and a version 10 table has triggers but no indexes.
        if( newVersion >= 7 ) {
            db.execSQL(DataSourceTag.createTagTagInJobDeleteTrigger);
            db.execSQL(DataSourceTag.createTagDispatchDeleteTrigger);
        }
        if( newVersion >= 17 ) {
		    db.execSQL(DataSourceTag.createNameIndex);
		    db.execSQL(DataSourceTag.createRFIDIndex);
		    db.execSQL(DataSourceTag.createUUIDIndex);
        }
    }
	
	/**
	 * Each block runs when oldVersion is below its step, in ascending order, so steps accumulate.
	 * For example, from 16 to 26 this adds the indexes (17), EQUIPMENT_TYPE (19), NOTES and
	 * EXTRA_FIELDS_TIMESTAMP (23), the three location columns (25), then rebuilds the table (26).
	 * newVersion is never read.
	 */
	public static void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if( oldVersion < 7 )
		{
			db.execSQL(DataSourceTag.createTagTagInJobDeleteTrigger); 
			db.execSQL(DataSourceTag.createTagDispatchDeleteTrigger);
		}
		if( oldVersion < 12 )
        {
            db.execSQL(DataSourceTag.upgradeTagTableTo12);
        }
		if( oldVersion < 15 )
        {
            db.execSQL(DataSourceTag.upgradeTagTableTo15);
        }
		// The index statements have no IF NOT EXISTS, so they must run only on tables that lack
		// them: versions below 17 here, and the rebuilt table further down.
		if( oldVersion < 17 ) {
			db.execSQL(DataSourceTag.createNameIndex);
		    db.execSQL(DataSourceTag.createRFIDIndex);
		    db.execSQL(DataSourceTag.createUUIDIndex);
		}
        if( oldVersion < 19 ) {
            db.execSQL(DataSourceTag.upgradeTagTableTo19);
        }
        if( oldVersion < 23 ) {
            db.execSQL(DataSourceTag.upgradeTagTableTo23);
            db.execSQL(DataSourceTag.upgradeTagTableTo23Extra1);
        }
        if( oldVersion < 25 ) {
            db.execSQL(DataSourceTag.upgradeTagTableTo25);
            db.execSQL(DataSourceTag.upgradeTagTableTo25Extra1);
            db.execSQL(DataSourceTag.upgradeTagTableTo25Extra2);
        }
		// SQLite cannot drop a column constraint in place, so version 26 copies the rows into a
		// new table without the UNIQUE on TAG_ID and TAG_NAME, drops the old table and renames the
		// copy. A column added later must appear in both the INSERT list and the SELECT list, in
		// the same order.
		if( oldVersion < 26) {
			// drop the unique constraint that is in the current TAG table
			db.execSQL("PRAGMA foreign_keys=off");
			db.execSQL("BEGIN TRANSACTION");
			// create new tag table
			db.execSQL(DataSourceTag.createTagTable26.replace("EXISTS " + DataSourceTag.TAGTABLE + "(", "EXISTS TAG_TEMP("));
			// copy tag data into new tag table
			db.execSQL("INSERT INTO TAG_TEMP(" + DataSourceTag.ID + ", " + DataSourceTag.TAGRFID + ", " + DataSourceTag.TAGNAME + ", " + DataSourceTag.BARCODE + ", DATABASE_TIMESTAMP"
						+ ", FOREIGN_UUID, IS_CLEAN, " + DataSourceTag.EQUIPMENT_TYPE + ", "+ DataSourceTag.NOTES + ", " + DataSourceTag.EXTRA_FIELDS_TIMESTAMP +
						", " +  DataSourceTag.latestLocationName + ", " + DataSourceTag.latestLocationTimestamp + ", " + DataSourceTag.latestLocationUUID + ") "
						+ "SELECT " + DataSourceTag.ID + ", " + DataSourceTag.TAGRFID + ", " + DataSourceTag.TAGNAME + ", " + DataSourceTag.BARCODE + ", DATABASE_TIMESTAMP"
						+ ", FOREIGN_UUID, IS_CLEAN, " + DataSourceTag.EQUIPMENT_TYPE + ", "+ DataSourceTag.NOTES + ", " + DataSourceTag.EXTRA_FIELDS_TIMESTAMP +
						", " +  DataSourceTag.latestLocationName + ", " + DataSourceTag.latestLocationTimestamp + ", " + DataSourceTag.latestLocationUUID + " "
						+ "FROM " + DataSourceTag.TAGTABLE + ";");
			// drop the old tag table
			db.execSQL("DROP TABLE " + DataSourceTag.TAGTABLE + ";");
			// rename temp table to tag
			db.execSQL("ALTER TABLE TAG_TEMP RENAME TO " + DataSourceTag.TAGTABLE + ";");
			// the drop took the old table's triggers and indexes with it
			db.execSQL(DataSourceTag.createTagTagInJobDeleteTrigger);
			db.execSQL(DataSourceTag.createTagDispatchDeleteTrigger);
			// Index names are global in a SQLite schema. Recreating them succeeds only because
			// dropping TAG removed the old tagNameIndex, tagRFIDIndex and tagUUIDIndex.
			db.execSQL(DataSourceTag.createNameIndex);
			db.execSQL(DataSourceTag.createRFIDIndex);
			db.execSQL(DataSourceTag.createUUIDIndex);
			// The commit makes the copy, drop and rename take effect together, and only then are
			// foreign key checks switched back on.
			db.execSQL("COMMIT;");
			db.execSQL("PRAGMA foreign_keys=on;");
		}
	}
}
