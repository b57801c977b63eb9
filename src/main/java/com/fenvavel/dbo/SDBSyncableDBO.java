/*
 * Base class for syncable rows: it holds a cloud UUID, a sync timestamp, a clean flag and a list
 * of UUID strings.
 */
package com.fenvavel.dbo;

import java.util.ArrayList;

public class SDBSyncableDBO {

    public String cloudUUID;
    public long syncTimestamp;
    public ArrayList<String> cleanUUIDList;
    public boolean isClean;
    
    public SDBSyncableDBO(String cloudUUID, long syncTimestamp) {
    	this.cloudUUID = cloudUUID;
    	this.syncTimestamp = syncTimestamp;
        this.cleanUUIDList = new ArrayList<String>();
        this.isClean = false;
    }
    
    /**
     * Unlike the two-argument constructor, this one leaves cleanUUIDList and cloudUUID null.
     */
    public SDBSyncableDBO(){}
    
}
