/*
 * A syncable record of one tag's dispatch, holding timing, a status code from the three constants,
 * list and employee details, and a detection flag. The tag object is loaded lazily through the
 * database helper. Instances sort with undetected tags first, then by tag name.
 */
package com.fenvavel.dbo;

public class IVDispatchTag extends SDBSyncableDBO implements Comparable<IVDispatchTag>{
    public static final int STATUS_DISPATCHED      = 1;
    public static final int STATUS_ALLOCATED       = 2;
    public static final int STATUS_RETURNED        = 3;
    
    public long rowId;
    public String rfidNumber;
    public String tagName;
    public long startTime;
    public long endTime;
    public int status;
    public String listName;
    public String listUUID;
    public String employeeName;
    public String employeeUUID;
    public String preDispatchJobId;
    
    public boolean detected; // distinct from status
    
    private IVTag tagObject;
    
    public IVDispatchTag(String cloudUUID, long syncTimeStamp, long rowId, String rfidNumber, String tagName,
            long startTime, long endTime, int status, String listName, String listUUID){
        
        super(cloudUUID, syncTimeStamp);
        
        this.rowId = rowId;
        this.rfidNumber = rfidNumber;
        this.tagName = tagName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.listName = listName;
        this.listUUID = listUUID;
        // Placeholder employee values until real ones are assigned.
        this.employeeName = "N/A";
        this.employeeUUID = "-1";

        this.detected = false;
        this.preDispatchJobId = "";

    }
    
    /**
     * The tag is looked up by rfidNumber on the first call and cached, so later calls skip the
     * query even when given a different db. A null lookup result is not cached and is queried
     * again next time.
     */
    public IVTag getTagObject(DataBaseHelper db){
        if (this.tagObject == null){
            this.tagObject = db.tagsd.queryForTagByRFID(rfidNumber);
        }
        return this.tagObject;
    }
    
    /**
     * false sorts before true, so undetected tags come first; ties are broken by tagName, which
     * throws NullPointerException if this tagName is null.
     */
    @Override
    public int compareTo(IVDispatchTag another) {
        int result = Boolean.valueOf(this.detected).compareTo(another.detected);
        if (result != 0){
            return result;
        } else {
            return this.tagName.compareTo(another.tagName);
        }
    }

}
