/*
 * Maps employee objects to rows of the EMPLOYEE table and back over a caller-supplied
 * SQLiteDatabase, and holds the schema text for creating or migrating that table. Writes copy the
 * object's fields into a ContentValues. Reads run a query, walk the cursor and turn each row into
 * an object through parseEmployeeFromCursor. The static onCreate and onUpgrade pick schema
 * statements by database version. The parser reads the barcode, device and manual-scan columns, so
 * it needs the table in its version-27 shape.
 */
package com.fenvavel.dbo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class DataSourceEmployee extends SDBSyncableDataSource {

	/**
	 * Caller-owned connection; every method here uses it, and none opens or closes it.
	 */
	private SQLiteDatabase myDatabase;

	public DataSourceEmployee(SQLiteDatabase myDatabase) {
		this.myDatabase = myDatabase;
	}

	// Employees table strings
	public static final String EMPLOYEE_TABLE = "EMPLOYEE";
	public static final String EMPLOYEE_NAME = "EMPLOYEE_NAME";
	public static final String COMPANY_ID = "COMPANY_ID";
	public static final String PIN = "PIN";
	public static final String ID = BaseColumns._ID;
	public static final String DEVICE_ID = "deviceId";
	public static final String BARCODE_ENABLED = "barCodeEnabled";
	public static final String manualScanEnabled = "manualScanEnabled";

	// Database creation sql statement
	public static final String createEmployeeTable = "CREATE TABLE IF NOT EXISTS EMPLOYEE"
			+ "("
			+ ID
			+ " INTEGER NOT NULL,"
			+ EMPLOYEE_NAME
			+ " TEXT NOT NULL,"
			+ COMPANY_ID
			+ " TEXT NOT NULL,"
			+ PIN
			+ " TEXT,"
			+ "DATABASE_TIMESTAMP"
			+ " LONG,"
			+ "FOREIGN_UUID"
			+ " TEXT NOT NULL UNIQUE, PRIMARY KEY (_id)" + ");";

	public static final String createEmployeeTable15 = "CREATE TABLE IF NOT EXISTS EMPLOYEE"
			+ "("
			+ ID
			+ " INTEGER NOT NULL,"
			+ EMPLOYEE_NAME
			+ " TEXT NOT NULL,"
			+ COMPANY_ID
			+ " TEXT NOT NULL,"
			+ PIN
			+ " TEXT,"
			+ "DATABASE_TIMESTAMP"
			+ " LONG,"
			+ "FOREIGN_UUID"
			+ " TEXT NOT NULL UNIQUE,"
			+ BARCODE_ENABLED
			+ " TEXT,"
			+ DEVICE_ID
			+ " TEXT,"
			+ " PRIMARY KEY (_id)" + ");";

	public static final String createEmployeeTable27 = "CREATE TABLE IF NOT EXISTS EMPLOYEE"
			+ "("
			+ ID
			+ " INTEGER NOT NULL,"
			+ EMPLOYEE_NAME
			+ " TEXT NOT NULL,"
			+ COMPANY_ID
			+ " TEXT NOT NULL,"
			+ PIN
			+ " TEXT,"
			+ "DATABASE_TIMESTAMP"
			+ " LONG,"
			+ "FOREIGN_UUID"
			+ " TEXT NOT NULL UNIQUE,"
			+ BARCODE_ENABLED
			+ " TEXT,"
			+ DEVICE_ID
			+ " TEXT,"
			+ manualScanEnabled
			+ " INT not null default '0', PRIMARY KEY (_id)" + ");";

	/**
	 * Each upgrade statement adds one column, and SQLite rejects an ADD for a column that already
	 * exists, so each must run only once per database.
	 */
	public static final String upgradeEmployeeTableTo15 = "ALTER TABLE EMPLOYEE ADD "
			+ BARCODE_ENABLED + " TEXT";

	public static final String upgradeEmployeeTableTo15Extra1 = "ALTER TABLE EMPLOYEE ADD "
			+ DEVICE_ID + " TEXT";

	public static final String upgradeEmployeeTableTo27 = "ALTER TABLE EMPLOYEE ADD "
			+ manualScanEnabled + " INT NOT NULL DEFAULT '0'";

	/**
	 * Adds a new row and lets SQLite choose _id, which is returned. insertOrThrow raises an
	 * SQLException rather than returning -1 when a constraint fails, for example a second row with
	 * the same cloudUUID or a null employee name.
	 */
	public long insertEmployee(IVTEmployee employee) {
		ContentValues values = new ContentValues();

		values.put(EMPLOYEE_NAME, (employee.employeeName));
		values.put(COMPANY_ID, (employee.companyID));
		values.put(PIN, (employee.pin));
		values.put("FOREIGN_UUID", (employee.cloudUUID));

		values.put("DATABASE_TIMESTAMP", (employee.syncTimestamp));
		values.put(BARCODE_ENABLED, (employee.barCodeEnabled));
		values.put(DEVICE_ID, (employee.deviceId));
		values.put(manualScanEnabled, (employee.manualScanEnabled));
		return myDatabase.insertOrThrow(EMPLOYEE_TABLE, null, values);
	}

	/**
	 * Writes the row under its known rowID. Under CONFLICT_REPLACE, any existing row that clashes
	 * on _id or on the unique FOREIGN_UUID is deleted first, so this both inserts and overwrites;
	 * it returns the row id, or -1 on error.
	 */
	public long updateEmployee(IVTEmployee employee) {
		ContentValues values = new ContentValues();

		values.put(ID, (employee.rowID));
		values.put(EMPLOYEE_NAME, (employee.employeeName));
		values.put(COMPANY_ID, (employee.companyID));
		values.put(PIN, (employee.pin));
		values.put("FOREIGN_UUID", (employee.cloudUUID));
		values.put("DATABASE_TIMESTAMP", (employee.syncTimestamp));
		values.put(BARCODE_ENABLED, (employee.barCodeEnabled));
		values.put(DEVICE_ID, (employee.deviceId));
		values.put(manualScanEnabled, (employee.manualScanEnabled));
		return myDatabase.insertWithOnConflict(EMPLOYEE_TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int deleteEmployee(IVTEmployee employee) {

		return myDatabase.delete(EMPLOYEE_TABLE, ID + " = ?", new String[] {
				String.valueOf(employee.rowID),
		});
	}

	public IVTEmployee queryForEmployeeByUUID(String uuid) {
		String q = "select * from " + EMPLOYEE_TABLE + " where "
				+ "FOREIGN_UUID" + " = ? limit 1";
		Cursor C = myDatabase.rawQuery(q, new String[] { String.valueOf(uuid) });

		IVTEmployee i = null;
		if (C.moveToFirst()) {
			i = parseEmployeeFromCursor(C);
		}

		C.close();
		return i;
	}

	/**
	 * Matches on COMPANY_ID, not _id. COMPANY_ID is not unique, so when several rows share it only
	 * the first row the cursor returns is used, and null comes back when none match.
	 */
	public IVTEmployee queryForEmployeeWithId(String id) {
		Cursor C = myDatabase.query(EMPLOYEE_TABLE, null, COMPANY_ID + " = ?",
				new String[] { id }, null, null, null);

		IVTEmployee i = null;
		if (C.moveToFirst()) {
			i = parseEmployeeFromCursor(C);
		}

		C.close();
		return i;
	}

	public ArrayList<IVTEmployee> queryForAllEmployees() {
		ArrayList<IVTEmployee> to_return = new ArrayList<IVTEmployee>();

		String q = "select * from " + EMPLOYEE_TABLE;
		Cursor C = myDatabase.rawQuery(q, null);
		while (C.moveToNext()) {
			IVTEmployee jt = parseEmployeeFromCursor(C);
			to_return.add(jt);
		}
		C.close();
		return to_return;
	}

	private IVTEmployee parseEmployeeFromCursor(Cursor C) {
		IVTEmployee emp = new IVTEmployee();

		emp.rowID = C.getLong(C.getColumnIndex(ID));
		emp.employeeName = C.getString(C.getColumnIndex(EMPLOYEE_NAME));
		emp.companyID = C.getString(C.getColumnIndex(COMPANY_ID));
		emp.pin = C.getString(C.getColumnIndex(PIN));

		// The table has no deletion columns, so every parsed employee is marked not deleted with a
		// zero deletion time.
		emp.isDeleted = false;
		emp.deletedTimestamp = 0;
		emp.syncTimestamp = C.getLong(C.getColumnIndex("DATABASE_TIMESTAMP"));
		emp.cloudUUID = C.getString(C.getColumnIndex("FOREIGN_UUID"));
		String temp = C.getString(C.getColumnIndex(BARCODE_ENABLED));
		// A null barcode flag, as in rows that existed before the version-15 ALTER added the
		// column without a default, reads as "0".
		emp.barCodeEnabled = temp == null ? "0" : temp;
		emp.manualScanEnabled = C.getInt(C.getColumnIndex(manualScanEnabled));
		emp.deviceId = C.getString(C.getColumnIndex(DEVICE_ID));
		return emp;
	}

	/**
	 * Chooses the layout for a fresh database by version: 9–14 gets the base table, 15–26 adds
	 * barcode and device id, and 27 and up adds manualScanEnabled. For example, version 20 runs
	 * createEmployeeTable15, and below 9 no employee table is made.
	 */
	public static void onCreate(SQLiteDatabase database, int newVersion) {
		if (newVersion >= 9 && newVersion < 15)
			database.execSQL(createEmployeeTable);
		else if (newVersion >= 15 && newVersion < 27)
			database.execSQL(createEmployeeTable15);
		else if (newVersion >= 27)
			database.execSQL(createEmployeeTable27);
	}

	/**
	 * The steps are cumulative ifs, so an old database passes through every later step in order.
	 * From oldVersion 5 it creates the base table if absent, adds the barcode and device columns,
	 * then manualScanEnabled; from 20 only manualScanEnabled is added. newVersion is not read.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (oldVersion < 9) {
			db.execSQL(createEmployeeTable);
		}
		if (oldVersion < 15) {
			db.execSQL(upgradeEmployeeTableTo15);
			db.execSQL(upgradeEmployeeTableTo15Extra1);
		}
		if (oldVersion < 27) {
			db.execSQL(upgradeEmployeeTableTo27);
		}
	}

}
