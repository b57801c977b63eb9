/*
 * Opens the app's SQLite database through SQLiteOpenHelper and hands its single writable
 * connection to one data-source object per table. Creating or upgrading the schema is delegated
 * table by table to each data source's static onCreate or onUpgrade; this class then adds the
 * delete triggers and the single-row DBVERSION table. Callers reach tables through the public
 * data-source fields and can group writes with the transaction pass-through methods.
 */
package com.fenvavel.dbo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

	// Database Load
	public static String DB_PATH = "/data/data/com.fenvavel/databases/";
	public static String DB_NAME = "invisitagcloud.db";
	/**
	 * Passed to SQLiteOpenHelper and to each table's onCreate, which picks its layout from it;
	 * also the value written into DBVERSION.
	 */
	public static final int databaseVersion = 27;
	public static final String READERID = "READER_ID";
	public static final String TRUCKNAME = "TRUCK_NAME";

	// SQL strings for initializing the database
	private static final String createDbVersionTable = "CREATE TABLE IF NOT EXISTS " + DataBaseHelper.DATABASEVERSIONTABLE + "("
			+ DataBaseHelper.DATABASEVERSION + " INTEGER);";
	/**
	 * The file this helper opens: the context's database path of DB_NAME, set in the constructor.
	 */
	public static String DB_FULLPATH = DB_PATH + DB_NAME;
	/**
	 * Before a JOB row is deleted, its TAG_IN_JOB rows whose TIJJOBID equals the old _id are
	 * removed. The group trigger does the same for GROUPTABLE and TAG_IN_GROUP.
	 */
	private static final String createJobDeleteTrigger = "CREATE TRIGGER IF NOT EXISTS trd_jobid"
			+ " BEFORE DELETE ON JOB FOR EACH ROW " + "BEGIN DELETE from TAG_IN_JOB WHERE TIJJOBID = OLD._id; END;";
	private static final String createGroupDeleteTrigger = "CREATE TRIGGER IF NOT EXISTS grd_groupid "
			+ "BEFORE DELETE ON GROUPTABLE FOR EACH ROW "
			+ "BEGIN DELETE from TAG_IN_GROUP WHERE TIGGROUPID = OLD._id;END;";
	/**
	 * Built from the constant databaseVersion, so DBVERSION gets that value even in an upgrade
	 * whose newVersion argument differs. These strings refer to constants declared further down,
	 * which compiles because all are compile-time constants.
	 */
	private static final String insertDbVersionStatement = "INSERT INTO " + DataBaseHelper.DATABASEVERSIONTABLE + " VALUES ("
			+ databaseVersion + ")";

	public static final String DATABASEVERSION = "VERSION";
	public static final String DATABASEVERSIONTABLE = "DBVERSION";

	// Table Data Sources
	public DataSourceDispatch dispatchds;
	public DataSourceGroup groupds;
	public DataSourceJob jobsd;
	public DataSourceJobInstance jobisd;
	public DataSourceTag tagsd;
	public DataSourceTagInGroup tigsd;
	public DataSourceTagInJob tijsd;
	public DataSourceTagInJobInstance tijisd;
	public DataSourceEmployee esd;
	public DataSourcePreDispatchJob pdjsd;
	public DataSourceReader dataSourceReader;
	public DataSourceTagType dataSourceTagType;
	public DataSourceLocation dataSourceLocation;
	public DataSourceLocationHistory dataSourceLocationHistory;

	private final Context myContext;

	/**
	 * The one connection every data source built in initDataSources shares.
	 */
	public SQLiteDatabase myDatabase;

	/**
	 * getWritableDatabase runs onCreate or onUpgrade first when needed, so the schema is current
	 * before initDataSources hands the connection out.
	 */
	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, databaseVersion);
		myContext = context;
		DB_FULLPATH = context.getDatabasePath(DB_NAME).getPath();
		if (myDatabase == null) {
			myDatabase = this.getWritableDatabase();
		}
		initDataSources();
	}

	private void initDataSources() {
		dispatchds = new DataSourceDispatch(this.myDatabase);
		groupds = new DataSourceGroup(this.myDatabase);
		jobsd = new DataSourceJob(this.myDatabase);
		jobisd = new DataSourceJobInstance(this.myDatabase);
		tagsd = new DataSourceTag(this.myDatabase);
		tigsd = new DataSourceTagInGroup(this.myDatabase, this);
		tijsd = new DataSourceTagInJob(this.myDatabase);
		tijisd = new DataSourceTagInJobInstance(this.myDatabase);
		esd = new DataSourceEmployee(this.myDatabase);
		pdjsd = new DataSourcePreDispatchJob(this.myDatabase);
		dataSourceReader = new DataSourceReader(this.myDatabase);
		dataSourceTagType = new DataSourceTagType(this.myDatabase);
		dataSourceLocation = new DataSourceLocation(this.myDatabase);
		dataSourceLocationHistory = new DataSourceLocationHistory(this.myDatabase);
	}

	/**
	 * Reads SQLite's user_version, which SQLiteOpenHelper maintains, not the DBVERSION table.
	 */
	public int getVersion() {
		return myDatabase.getVersion();
	}

	public String getDbPath() {
		return myDatabase.getPath();
	}

	/**
	 * Tables come first because each trigger is attached to JOB or GROUPTABLE, which must already
	 * exist; the version row is inserted last.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create tables
		DataSourceDispatch.onCreate(db, databaseVersion);
		DataSourceGroup.onCreate(db);
		DataSourceJob.onCreate(db, databaseVersion);
		DataSourceJobInstance.onCreate(db, databaseVersion);
		DataSourceTag.onCreate(db, databaseVersion);
		DataSourceTagInGroup.onCreate(db);
		DataSourceTagInJob.onCreate(db, databaseVersion);
		DataSourceTagInJobInstance.onCreate(db, databaseVersion);
		DataSourceEmployee.onCreate(db, databaseVersion);
		DataSourcePreDispatchJob.onCreate(db, databaseVersion);
		DataSourceReader.onCreate(db, databaseVersion);
		DataSourceTagType.onCreate(db, databaseVersion);
		DataSourceLocation.onCreate(db, databaseVersion);
		DataSourceLocationHistory.onCreate(db, databaseVersion);

		// Create misc tables
		db.execSQL(createDbVersionTable);

		// Create triggers
		db.execSQL(createJobDeleteTrigger);
		db.execSQL(createGroupDeleteTrigger);
		db.execSQL(insertDbVersionStatement);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgradeDatabase(db, oldVersion, newVersion);
	}
	
	/**
	 * Static, so it can run against any open database. Each data source applies only the steps
	 * newer than oldVersion; DBVERSION is then dropped and rebuilt, leaving exactly one row.
	 */
	public static void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("IVT", "old version: " + oldVersion);
		DataSourceDispatch.onUpgrade(db, oldVersion, newVersion);
		DataSourceGroup.onUpgrade(db, oldVersion, newVersion);
		DataSourceJob.onUpgrade(db, oldVersion, newVersion);
		DataSourceJobInstance.onUpgrade(db, oldVersion, newVersion);
		DataSourceTag.onUpgrade(db, oldVersion, newVersion);
		DataSourceTagInGroup.onUpgrade(db, oldVersion, newVersion);
		DataSourceTagInJob.onUpgrade(db, oldVersion, newVersion);
		DataSourceTagInJobInstance.onUpgrade(db, oldVersion, newVersion);
		DataSourceEmployee.onUpgrade(db, oldVersion, newVersion);
		DataSourcePreDispatchJob.onUpgrade(db, oldVersion, newVersion);
		DataSourceReader.onUpgrade(db, oldVersion, newVersion);
		DataSourceTagType.onUpgrade(db, oldVersion, newVersion);
		DataSourceLocation.onUpgrade(db, oldVersion, newVersion);
		DataSourceLocationHistory.onUpgrade(db, oldVersion, newVersion);

		// Drop and recreate misc tables
		db.execSQL("DROP TABLE IF EXISTS " + DATABASEVERSIONTABLE);
		db.execSQL(createDbVersionTable);
		db.execSQL(insertDbVersionStatement);
	}

	/**
	 * Table and column names are concatenated into the SQL while value is bound. With limit 1 the
	 * query stops at the first match: any row holding value makes moveToFirst succeed and the
	 * result false; no match gives true.
	 */
	public boolean isTableValueUnique(String tableName, String columnName, String value) {
		Cursor cursor = myDatabase.query(tableName, new String[] { "1" }, columnName + "=?",
				new String[] { value }, null, null, null, "1");
		boolean b = !cursor.moveToFirst();
		cursor.close();
		return b;
	}

	/**
	 * Pair with endTransaction; writes commit only if setTransactionSuccessful ran in between,
	 * otherwise endTransaction rolls them back.
	 */
	public void beginTransaction() {
		myDatabase.beginTransaction();
	}

	public void setTransactionSuccessful() {
		myDatabase.setTransactionSuccessful();
	}

	public void endTransaction() {
		myDatabase.endTransaction();
	}
}
