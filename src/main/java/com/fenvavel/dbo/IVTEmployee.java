/*
 * Holds one employee record, with constructor defaults of row ID -1, PIN "1234", not deleted,
 * barcode flag "0", an empty device ID and manual scan 0.
 */
package com.fenvavel.dbo;

public class IVTEmployee extends SDBSyncableDBO {

	public String employeeName;
	public String pin;
	public long rowID;
	public boolean isDeleted;
	public long deletedTimestamp;
	public String barCodeEnabled;
	public String deviceId;
	public int manualScanEnabled;
	public String companyID;

	public IVTEmployee() {
		super();
		rowID = -1;
		pin = "1234";
		isDeleted = false;
		deletedTimestamp = 0;
		barCodeEnabled = "0";
		deviceId = "";
		manualScanEnabled = 0;
	}

}
