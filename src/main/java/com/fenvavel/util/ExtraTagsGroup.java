/*
 * A Group that is always detected and drawn yellow for both headers and tags.
 */
package com.fenvavel.util;

import android.graphics.Color;

public class ExtraTagsGroup extends Group implements Comparable<Group> {

	public ExtraTagsGroup(String name) {
		super(name, true);
		detected = true;
		undetectedGroupColor = Color.YELLOW;
		detectedGroupColor = Color.YELLOW;
		undetectedTagColor = Color.YELLOW;
		detectedTagColor = Color.YELLOW;
	}
	
	@Override
	public void checkAllDetected(){
		// Ignores its tags, so it stays detected whatever they hold.
		detected = true;
	}
	
	@Override
	public int compareTo(Group group){
		// Reports itself greater than any group it is compared with.
		return 1;
	}
}
