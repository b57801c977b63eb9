/*
 * Holds one tag's record inside a job as a syncable row. The constructor passes the cloud UUID and
 * sync timestamp up to SDBSyncableDBO and fills in the tag fields.
 */
package com.fenvavel.dbo;

public class IVTagInJobInstance extends SDBSyncableDBO {

    public long rowId;
    public boolean detected;
    public String tagName;
    public String tagRFID;
    public String jobUUID;
    public String otherJobUUID; 
    public boolean isExtraTag;
    public int scanType;
    
    public IVTagInJobInstance(String cloudUUID, long syncTimeStamp, long rowId, boolean detected, String tagName, String tagRFID, String jobUUID) {
    	super(cloudUUID, syncTimeStamp);
    	this.rowId = rowId;
        this.detected = detected;
        this.tagName = tagName;
        this.tagRFID = tagRFID;
        this.jobUUID = jobUUID;
        // These three fields are not constructor arguments. They start as an empty string, false
        // and zero.
        this.otherJobUUID = "";
        this.isExtraTag = false;
        this.scanType = 0;
    }  
    
}
