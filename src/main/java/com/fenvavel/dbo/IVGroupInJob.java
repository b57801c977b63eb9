package com.fenvavel.dbo;

import java.util.ArrayList;

/**
 * Extends IVGroup only to load its tags through the job-aware query below.
 */
public class IVGroupInJob extends IVGroup {

	public IVGroupInJob(long rowId, String groupType) {
		super(rowId, groupType);
		// Null, not the empty list IVGroup starts with, so the first getTagsInGroup loads the tags
		tagsInGroup = null;
	}
	
	@Override
	public ArrayList<IVTag> getTagsInGroup(DataBaseHelper dbhelper) {
		// Queries once and caches the list; later calls return it even if the database has
		// changed.
		if (tagsInGroup == null) {
			tagsInGroup = dbhelper.tagsd.queryForTagsInGroup(this);
		}
		return tagsInGroup;
	}

}
