/*
 * Pairs a tag row ID with a group row ID, linking one tag to one group.
 */
package com.fenvavel.dbo;

public class IVTagInGroup {

	public long tagRowId;
	public long groupRowId;

	public IVTagInGroup(long tagRowId, long groupRowId) {
		super();
		this.tagRowId = tagRowId;
		this.groupRowId = groupRowId;
	}
}
