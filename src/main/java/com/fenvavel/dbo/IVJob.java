/*
 * Holds one job record, built on SDBSyncableDBO with a cloud UUID and sync timestamp. It carries
 * the job's dispatch location, assigned employees, due-date reminder, reader type and two sets of
 * signature details. A new job starts with default employee values and zero coordinates.
 * copyFieldsFromSyncJob then overwrites most fields from another job and sets isClean. The tags in
 * the job are loaded from the database on the first getTagsInJob call and kept until setTagsInJob
 * replaces them.
 */
package com.fenvavel.dbo;

import com.fenvavel.util.ReaderType;

import java.util.ArrayList;

public class IVJob extends SDBSyncableDBO {

	public long rowId;
	public String jobName;
	public long jobStartTime;
	public long jobEndTime;
	public int jobType;
	public String employeeName;
	public String employeeUUID;
	public String allocEmployeeName;
	public String allocEmployeeUUID;
	public String preDispatchJobId;
	public boolean isDeleted;
	public double dispatchLon;
	public double dispatchLat;
	public boolean isManualStreetAddress;
	public String dispatchStreetAddress;
	public boolean hasPastDueReminderEnabled;
	public long dueDateTimestamp;
	public ReaderType jobReaderType;
	
	public String allocatedS3SignatureFileName;
	public String allocatedLocalSignatureFileName;
	public String allocatedSignerName;
	public long allocatedSignatureDate;
	
	public String pickedUpS3SignatureFileName;
	public String pickedUpLocalSignatureFileName;
	public String pickedUpSignerName;
	public long pickedUpSignatureDate;

	public static final int JOB_TYPE_FIXED = 1;
	public static final int JOB_TYPE_DISPATCH = 2;

	/**
	 * Cache for getTagsInJob; null means the tags have not been loaded yet.
	 */
	private ArrayList<IVTagInJob> tagsInJob;

	public IVJob(long rowId, String jobName, long jobStartTime,
			long jobEndTime, int jobType, String cloudUUID, long syncTimestamp) {
		super(cloudUUID, syncTimestamp);
		this.rowId = rowId;
		this.jobName = jobName;
		this.jobStartTime = jobStartTime;
		this.jobEndTime = jobEndTime;
		this.jobType = jobType;
		// Default employee values until they are set: name "N/A" and UUID "-1", for both the
		// working and the allocating employee.
		this.employeeName = "N/A";
		this.employeeUUID = "-1";
		this.allocEmployeeName = "N/A";
		this.allocEmployeeUUID = "-1";
		this.preDispatchJobId = "";
		this.isDeleted = false;
		this.dispatchLon = 0D;
		this.dispatchLat = 0D;
		this.isManualStreetAddress = false;
		this.dispatchStreetAddress = "";
		this.hasPastDueReminderEnabled = false;
		this.dueDateTimestamp = 0;
		this.jobReaderType = ReaderType.BLUETOOTH;
	}

	/**
	 * rowId, jobType, cloudUUID, preDispatchJobId, isDeleted, tagsInJob and the two local
	 * signature file names are not copied, so this object keeps its own row identity and local
	 * file paths. isClean, inherited from SDBSyncableDBO, is set to true.
	 */
	public void copyFieldsFromSyncJob(IVJob otherjob) {
		this.jobName = otherjob.jobName;
		this.jobEndTime = otherjob.jobEndTime;
		this.jobStartTime = otherjob.jobStartTime;
		this.syncTimestamp = otherjob.syncTimestamp;
		this.employeeName = otherjob.employeeName;
		this.employeeUUID = otherjob.employeeUUID;
		this.allocEmployeeName = otherjob.allocEmployeeName;
		this.allocEmployeeUUID = otherjob.allocEmployeeUUID;
		this.isClean = true;

		this.dispatchStreetAddress = otherjob.dispatchStreetAddress;
		this.dispatchLat = otherjob.dispatchLat;
		this.dispatchLon = otherjob.dispatchLon;
		this.isManualStreetAddress = otherjob.isManualStreetAddress;

		this.hasPastDueReminderEnabled = otherjob.hasPastDueReminderEnabled;
		this.dueDateTimestamp = otherjob.dueDateTimestamp;

		this.jobReaderType = otherjob.jobReaderType;
		
		this.allocatedS3SignatureFileName = otherjob.allocatedS3SignatureFileName;
		this.allocatedSignerName = otherjob.allocatedSignerName;
		this.allocatedSignatureDate = otherjob.allocatedSignatureDate;

		this.pickedUpS3SignatureFileName = otherjob.pickedUpS3SignatureFileName;
		this.pickedUpSignerName = otherjob.pickedUpSignerName;
		this.pickedUpSignatureDate = otherjob.pickedUpSignatureDate;
	}

	/**
	 * The first call runs queryForAllTagsInJobNotRemoved and caches the list. Later calls return
	 * the cached list even if the database has changed, until setTagsInJob replaces it. If the
	 * query returns null, each call queries again.
	 */
	public ArrayList<IVTagInJob> getTagsInJob(DataBaseHelper dbhelper) {
		if (tagsInJob != null) {
			return tagsInJob;
		} else {
			tagsInJob = dbhelper.tijsd.queryForAllTagsInJobNotRemoved(this);
			return tagsInJob;
		}
	}

	public void setTagsInJob(ArrayList<IVTagInJob> tagsInJob) {
		this.tagsInJob = tagsInJob;
	}

	/**
	 * Check to see if this job is completed
	 * 
	 * @return true if there is a non-zero end date after the start time
	 */
	public boolean isComplete() {
		// Example: start 1000 and end 0 gives false, end 500 gives false, end 2000 gives true.
		return jobEndTime != 0 && jobEndTime > jobStartTime;
	}

	@Override
	public String toString() {
		return this.jobName;
	}
}
