/*
 * Tag name and RFID with a detection flag. Only the int 1 counts as detected, and sorting puts
 * undetected rows first.
 */
package com.fenvavel.util;

public class TagJoinedTagInJobInstance implements Comparable<TagJoinedTagInJobInstance> {

	public String tagName;
	public String tagRFID;
	public boolean detected;

	public TagJoinedTagInJobInstance(String tagName, String tagRFID, int detected) {
		this.tagName = tagName;
		this.tagRFID = tagRFID;
		this.detected = (detected == 1);
	}

	@Override
	public int compareTo(TagJoinedTagInJobInstance another) {
		return Boolean.valueOf(detected).compareTo(another.detected);
	}
}
