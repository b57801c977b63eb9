/*
 * Holds one tagged item with its RFID number, barcode, name, equipment details and latest known
 * location. Its sync fields are passed to SDBSyncableDBO. Both constructors start the tag as not
 * detected, not deleted and not clean. Tags sort by their detected flag.
 */
package com.fenvavel.dbo;

public class IVTag extends SDBSyncableDBO implements Comparable<IVTag> {

    public long rowId;
    public String rfidNumber;
    public String barcode;
    public String name;
    public String equipmentType;
    public String equipmentNotes;
    public boolean detected;
    public boolean isDeleted;
    public long deleteTime;
    public long extraFieldsTimestamp;
    public long latestLocationTimestamp;
    public String latestLocationName;
    public String latestLocationUUID;
	public int scanType;

	public static final int SINGLETAGLENGTH = 24;

    public IVTag() {
        // Starts with an empty cloud UUID and sync timestamp 0. rfidNumber, barcode, name and the
        // latest-location fields stay null here, whereas the other constructor sets barcode to "".
        super("", 0);
        this.rowId = -1;
        this.detected = false;
        this.isDeleted = false;
        this.deleteTime = 0;
        this.isClean = false;
        this.equipmentType = "";
        this.equipmentNotes = "";
        this.extraFieldsTimestamp = 0;
        this.scanType = 0;
    }

    public IVTag(long rowId, String rfidNumber, String name,
                 String cloudUUID, long syncTimestamp) {
        super(cloudUUID, syncTimestamp);
        this.rowId = rowId;
        this.rfidNumber = rfidNumber;
        this.name = name;
        this.barcode = "";
        this.equipmentType = "";
        this.equipmentNotes = "";
        this.extraFieldsTimestamp = 0;
        this.detected = false;
        this.isDeleted = false;
        this.deleteTime = 0;
        this.isClean = false;
		this.scanType = 0;
    }

    @Override
    public int compareTo(IVTag another) {
        // Boolean comparison orders false before true, so sorting puts undetected tags first and
        // detected tags last.
        return Boolean.valueOf(this.detected).compareTo(another.detected);
    }

    @Override
    public String toString() {
        // Returns null for a tag made with the no-argument constructor until name is set.
        return this.name;
    }

}
