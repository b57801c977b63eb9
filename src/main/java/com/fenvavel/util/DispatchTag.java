package com.fenvavel.util;

/**
 * Plain holder for one dispatch entry.
 */
public class DispatchTag {
	public String name;
	public String rfid;
    public long endTime;
    public long startTime;
    public int status;
    public String UUID;

	public DispatchTag(String name, String rfid, long endTime, long startTime, int state, String dispatchListUUID){
		this.name = name;
		this.rfid = rfid;
        this.endTime = endTime;
        this.startTime = startTime;
        // The constructor's state argument is stored as status, and dispatchListUUID as UUID.
        status = state;
        UUID = dispatchListUUID;
	}
}
