/*
 * Holds a location record of one of three types (warehouse, truck or job), with its dispatch
 * address, past-due reminder and signature details. Locations sort by type number and then by
 * name. getLocationTypeString maps the type number to a label.
 */
package com.fenvavel.dbo;

public class IVTLocation extends SDBSyncableDBO implements Comparable<IVTLocation> {

	public String locationName;
	public int locationType;
	public long rowID;
	public String cloudUUID;
	public String notes;
	public long startTimestamp;
	public long endTimestamp;
	public boolean isDeleted;
	public double dispatchLatitude;
	public double dispatchLongitude;
	public String dispatchStreetAddress;
	public boolean isManualStreetAddress;
	public boolean hasPastDueReminder;
	public long pastDueTime;
	public long syncTimestamp;
	public String employeeOpenUUID;
	public String employeeCloseUUID;
	public int tagsAtLocation;

	public String allocatedS3SignatureFileName;
	public String allocatedLocalSignatureFileName;
	public String allocatedSignerName;
	public long allocatedSignatureDate;
	
	public String pickedUpS3SignatureFileName;
	public String pickedUpLocalSignatureFileName;
	public String pickedUpSignerName;
	public long pickedUpSignatureDate;

	public static final int LOCATION_TYPE_WAREHOUSE = 0;
	public static final int LOCATION_TYPE_TRUCK = 1;
	public static final int LOCATION_TYPE_JOB = 2;

	/**
	 * rowID starts at -1, and the tag count starts at 0.
	 */
	public IVTLocation() {
		rowID = -1;
		isDeleted = false;
		tagsAtLocation = 0;
	}
	
	@Override
	public int compareTo(IVTLocation another) {
		// Example: a warehouse (0) sorts before a truck (1). Two trucks sort by name, so "Alpha"
		// comes before "Bravo". A null locationName throws NullPointerException when the two types
		// match.
		int compareType = Integer.compare(this.locationType, another.locationType);
		if (compareType == 0) // types are the same
		{
			return this.locationName.compareTo(another.locationName);
		} else {
			return compareType;
		}
	}

	/**
	 * Every type other than 0 or 1 yields "Job", including values outside the three constants.
	 */
	public String getLocationTypeString() {
		if (locationType == LOCATION_TYPE_WAREHOUSE) {
			return "Warehouse";
		} else if (locationType == LOCATION_TYPE_TRUCK) {
			return "Truck";
		} else {
			return "Job";
		}
	}

}
