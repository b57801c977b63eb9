/*
 * Holds one recorded run of a job, with its scan time, a completion flag and a reference UUID. Its
 * tags are loaded from the database on the first getTagsInJobInstance call and cached. Instances
 * sort with the newest scan first.
 */
package com.fenvavel.dbo;

import java.util.ArrayList;

public class IVJobInstance extends SDBSyncableDBO implements
		Comparable<IVJobInstance> {

	public long rowId;
	public String employeeName;
	public String employeeUUID;
	public String jobName;
	public long jobScanTime;
	public boolean jobComplete;
	public String jobRefUUID;
	private ArrayList<IVTagInJobInstance> tagsInJobInstance;

	public IVJobInstance(long rowId, String jobInstanceUUID,
			long scanTimestamp, String jobName, long scanTime,
			boolean jobComplete, String jobRefUUID) {
		// scanTimestamp goes to the parent as the sync timestamp, while scanTime is kept
		// separately as jobScanTime.
		super(jobInstanceUUID, scanTimestamp);
		this.rowId = rowId;
		this.jobName = jobName;
		this.jobScanTime = scanTime;
		this.jobComplete = jobComplete;
		this.jobRefUUID = jobRefUUID;
		this.employeeName = "N/A";
		this.employeeUUID = "-1";
	}

	public ArrayList<IVTagInJobInstance> getTagsInJobInstance(
			DataBaseHelper dbhelper) {
		// A null cache triggers the query, so a null result from getTagsInJobInstance is queried
		// again on the next call.
		if (tagsInJobInstance != null) {
			return tagsInJobInstance;
		} else {
			tagsInJobInstance = dbhelper.tijisd
					.getTagsInJobInstance(this);
			return tagsInJobInstance;
		}
	}

	public void setTagsInJobInstance(
			ArrayList<IVTagInJobInstance> tagsInJobInstance) {
		this.tagsInJobInstance = tagsInJobInstance;
	}

	@Override
	public int compareTo(IVJobInstance another) {
		// Negating the ascending result sorts in descending order: scan times 100 and 200 put the
		// 200 instance first.
		return Long.valueOf(this.jobScanTime).compareTo(
				Long.valueOf(another.jobScanTime))
				* -1;
	}
}
