/*
 * Holds a reader record: the install ID, the reader's serial and friendly name, and the connect
 * time. The cloud UUID and sync timestamp go to SDBSyncableDBO.
 */
package com.fenvavel.dbo;

public class IVTReader extends SDBSyncableDBO {

	public String installId;
	public String readerSerial;
	public String readerFriendlyName;
	public long connectTime;

	public IVTReader(String cloudUUID, long syncTimestamp, String installId,
			String serial, String name, long connectTime) {
		super(cloudUUID, syncTimestamp);
		this.installId = installId;
		this.readerSerial = serial;
		this.readerFriendlyName = name;
		this.connectTime = connectTime;
	}

}
