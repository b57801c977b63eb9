/*
 * Mutable holder for one RFID tag, used either as a live detection entry or as a timed record with
 * start, end and UUIDs. Each constructor fills a different set of fields, and the rest keep Java
 * defaults: 0, false or null. Ordering looks only at detected.
 */
package com.fenvavel.util;

public class Tag implements Comparable<Tag>
{
    public int rowId;
    public String rfid;
    public long startTime = 0;
    public long endTime = 0;
    public String name;
    public boolean detected;
    /**
     * Detection constructors set this to the current time; record constructors set it to 0.
     */
    public long lastTimeSeen;
    /**
     * An int flag set only by the six-argument constructor; it is separate from the boolean
     * detected.
     */
    public int wasDetected;
    public double billHours;
    public long timeStamp;
    public String UUID;
    public String tagUUID;
    public String jobUUID;
    
    /**
     * Only this constructor sets UUID to an empty string. The others set it from an argument or
     * leave it null.
     */
    public Tag(String rfid, String name) {
        this.rfid = rfid;
        this.name = name;
        detected = false;
        lastTimeSeen = System.currentTimeMillis();
        UUID = "";
    }
    
    public Tag(String rfid, String name, int wasDetected, String UUID, String jobUUID, long timeStamp) {
    	this.rfid = rfid;
    	this.name = name;
    	this.wasDetected = wasDetected;
    	lastTimeSeen = 0;
    	this.UUID = UUID;
    	this.jobUUID = jobUUID;
    	this.timeStamp = timeStamp;
    }
    
    public Tag (String rfid, String name, String uuid, long timestamp) {
    	this.rfid = rfid;
    	this.name = name;
    	this.detected = false;
    	this.lastTimeSeen = System.currentTimeMillis();
    	this.UUID = uuid;
    	this.timeStamp = timestamp;
    }

    /**
     * Leaves UUID, timeStamp and the job fields unset.
     */
    public Tag(String rfid, String name, boolean detected) {
        this.rfid = rfid;
        this.name = name;
        this.detected = detected;
        lastTimeSeen = System.currentTimeMillis();
    }

    // The name defaults to the tag's RFID
    public Tag(String rfid, boolean detected) {
        this.rfid = rfid;
        this.detected = detected;
        this.name = rfid;
        lastTimeSeen = System.currentTimeMillis();
    }
   
    /**
     * billHours is set only here.
     */
    public Tag(String rfid, String name, long startTime, long endTime, double billHours) {
    	this.name = name;
    	this.rfid = rfid;
    	this.startTime = startTime;
    	this.endTime = endTime;
    	this.billHours = billHours;
    	this.detected = false;
    	this.lastTimeSeen = 0;
    }
    
    public Tag(String rfid, String name, long startTime, long endTime, String rowUUID, String tagUUID, String jobUUID, long timeStamp) {
    	this.name = name;
    	this.rfid = rfid;
    	this.startTime = startTime;
    	this.endTime = endTime;
    	this.detected = false;
    	this.lastTimeSeen = 0;
    	this.UUID = rowUUID;
    	this.tagUUID = tagUUID;
    	this.jobUUID = jobUUID;
    	this.timeStamp = timeStamp;
    }
    
    /**
     * Leaves rfid and name null, so callers that read them get null.
     */
    public Tag(long startTime, long endTime, String rowUUID, String tagUUID, String jobUUID, long timeStamp) {
    	this.startTime = startTime;
    	this.endTime = endTime;
    	this.detected = false;
    	this.lastTimeSeen = 0;
    	this.UUID = rowUUID;
    	this.tagUUID = tagUUID;
    	this.jobUUID = jobUUID;
    	this.timeStamp = timeStamp;
    }

    /**
     * Orders false before true, so an ascending sort puts undetected tags first. For example,
     * [true, false, true] sorts to [false, true, true]. Tags with equal flags compare as 0
     * whatever their other fields.
     */
    @Override
    public int compareTo(Tag another) {
        return Boolean.valueOf(detected).compareTo(another.detected);
    }

}
