package com.fenvavel.group;

import com.fenvavel.R;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.dbo.IVTagInGroup;
import com.fenvavel.dialog.BasicDialogBuilder;

import java.util.ArrayList;

/**
 * Removes the checked tags from the group whose row id comes in the "_id" extra: GroupEditAdd's
 * screen, listing the group's own tags.
 */
public class GroupEditDelete extends GroupEditAdd {

	@Override
	protected int layout() {
		return R.layout.activity_group_edit_delete;
	}

	@Override
	protected String titlePrefix() {
		return "Remove Tags: ";
	}

	@Override
	protected ArrayList<IVTag> tagsOffered() {
		return myDbHelper.tagsd.queryForTagsInGroup(group);
	}

	/** Removes the checked tags from the group; a dialog says how many. */
	@Override
	protected void changeCheckedTags() {
		int count = 0;
		// Walks the unfiltered items, so checked tags hidden by the current search are still
		// removed.
		for(int i = 0; i < adapter.getUnfilteredCount(); i ++){
			if (adapter.getUnfilteredItem(i).checked){
				IVTag tag = tags.get(adapter.getUnfilteredItem(i).originalArrayPos);
				count += myDbHelper.tigsd.deleteTagInGroup(new IVTagInGroup(tag.rowId, group.rowId));
			}
		}
		if (count > 0){
			BasicDialogBuilder.showBasicAlertDialog(this, "Group Edit", count + " tag(s) removed from group", true);
		}
	}
}
