/*
 * Holds one transfer of a tag to a location by an employee. Records compare by transferTime in
 * ascending order, so sorting puts the oldest transfer first.
 */
package com.fenvavel.dbo;

public class IVTLocationHistory extends SDBSyncableDBO implements Comparable<IVTLocationHistory>
{
	
	public String tagUUID;
	public String locationUUID;
	public String employeeUUID;
	public String employeeName;
	public String cloudUUID;
	public String locationName;
	public long transferTime;
	public long rowID;
	public long syncTimestamp;
	public boolean isDeleted;
	public int scanType = 0;
	public String transferUUID;
	
	public IVTLocationHistory()
	{
		
	}

	@Override
	public int compareTo(IVTLocationHistory another) 
	{
		return Long.compare(this.transferTime, another.transferTime);
	}
}
