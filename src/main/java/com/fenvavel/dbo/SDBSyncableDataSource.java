/*
 * Holds the column names used for sync and builds a query that selects a table's rows changed
 * after a timestamp.
 */
package com.fenvavel.dbo;

public class SDBSyncableDataSource {
	
	public static final String CLOUD_UUID = "FOREIGN_UUID";
	public static final String SYNC_TIMESTAMP = "DATABASE_TIMESTAMP";
	public static final String IS_CLEAN = "IS_CLEAN";
	
	/**
	 * With includeAll true the timestamp is ignored. Otherwise, for table T and 500, it returns
	 * select * from T where DATABASE_TIMESTAMP > 500.
	 */
	protected String getUnsyncedObjectSynctimestampQuery(boolean includeAll, long lastTimestamp, String table){
		if(includeAll){
			return "select * from " + table;
		}else{
			return "select * from " + table + " where " + SYNC_TIMESTAMP + " > " + lastTimestamp;
		}
	}
}
