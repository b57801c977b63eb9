/*
 * Links one tag to one job by row IDs and by foreign UUIDs, with start and end dates and the
 * employee who picked the tag up. The linked tag and job objects are fetched from the database on
 * first request and cached. Links sort by their detected flag.
 */
package com.fenvavel.dbo;

public class IVTagInJob extends SDBSyncableDBO implements Comparable<IVTagInJob> {

	public long tagRowId;
	public long jobRowId;
	public long startDate;
	public long endDate;
	public String foreignTagUUID;
	public String foreignJobUUID;
	public String pickedUpEmployeeUUID;
	public String pickedUpEmployeeName;
	private IVTag tagObject;
	private IVJob jobObject;

	public boolean detected;

	public IVTagInJob() {
		super("", 0);
		this.pickedUpEmployeeName = "N/A";
		this.pickedUpEmployeeUUID = "-1";
		this.detected = false;
	}

	public IVTagInJob(String cloudUUID, long syncTimestamp, long tagRowID,
			long jobRowID, long startDate, long endDate, String foreignTagUUID,
			String foreignJobUUID) {
		super(cloudUUID, syncTimestamp);
		this.tagRowId = tagRowID;
		this.jobRowId = jobRowID;
		this.startDate = startDate;
		this.endDate = endDate;
		this.foreignTagUUID = foreignTagUUID;
		this.foreignJobUUID = foreignJobUUID;
		this.pickedUpEmployeeName = "N/A";
		this.pickedUpEmployeeUUID = "-1";
		this.detected = false;
	}

	/**
	 * The cache fills only once, so a later change to tagRowId does not fetch a new tag. A null
	 * result from queryForTag makes every call query again.
	 */
	public IVTag getTagObject(DataBaseHelper dbhelper) {
		if (this.tagObject == null) {
			this.tagObject = dbhelper.tagsd.queryForTag(this.tagRowId);
		}
		return tagObject;
	}

	/**
	 * Works like getTagObject: a later change to jobRowId does not refetch, and a null result from
	 * queryForJob makes every call query again.
	 */
	public IVJob getJobObject(DataBaseHelper dbhelper) {
		if (this.jobObject == null) {
			this.jobObject = dbhelper.jobsd.queryForJob(this.jobRowId);
		}
		return jobObject;
	}

	@Override
	public int compareTo(IVTagInJob another) {
		// false sorts before true, so undetected links come first.
		return Boolean.valueOf(this.detected).compareTo(another.detected);
	}

}
