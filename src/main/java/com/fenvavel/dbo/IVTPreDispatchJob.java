/*
 * Holds a job created before dispatch, with its job number, address and creation time. It builds a
 * three-line details text for display.
 */
package com.fenvavel.dbo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IVTPreDispatchJob extends SDBSyncableDBO {

	public String jobName;
	public long rowId;
	public boolean isDeleted;
	public String jobUUID;
	public String integrationID;
	public long created;
	public String jobAddress;
	public int hasJobBeenAssigned;
	public String jobNumber;

	public static int JOB_STATUS_OPEN = 0;
	public static int JOB_STATUS_DISPATCHED = 1;
	public static int JOB_STATUS_ASSIGNED = 2;

	/**
	 * A single formatter shared by every instance, using the device's default locale.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm",
			Locale.getDefault());

	public IVTPreDispatchJob() {
		isDeleted = false;
	}

	@Override
	public String toString() {
		return this.jobName;
	}

	public String getDetailsString() {
		// A created value of 0 or less leaves the third line empty. For example, jobNumber "A1",
		// jobAddress "Depot" and created 0 give "A1\nDepot\n". A null field prints as "null".
		String createdString = this.created > 0 ? sdf.format(new Date(
				this.created)) : "";
		return this.jobNumber + "\n" + this.jobAddress + "\n" + createdString;
	}
}
