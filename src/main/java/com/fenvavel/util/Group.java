/*
 * A named list of Tag objects with a detected flag and header and tag colours: green when
 * detected, red when not.
 */
package com.fenvavel.util;

import android.graphics.Color;

import java.util.ArrayList;

public class Group implements Comparable<Group> {

	public String name;
	public boolean detected;
	public int detectedTagColor;
	public int undetectedTagColor;
	public int undetectedGroupColor;
	public int detectedGroupColor; 
	private boolean isExtraGroup;
	public ArrayList<Tag> tagsInGroup = new ArrayList<Tag>();
	
	
	public Group(String n, ArrayList<Tag> tags){
		name = n;
		// Copies the caller's tags one by one, so later changes to that list do not reach this
		// group.
		for(int i=0; i<tags.size(); i++){
			tagsInGroup.add(tags.get(i));
		}
		detected = false;
		detectedGroupColor = Color.rgb(0, 128, 0);
		undetectedGroupColor = Color.rgb(205, 0, 0);
		detectedTagColor = Color.rgb(0, 128, 0);
		undetectedTagColor = Color.rgb(205, 0, 0);
	}
	
	public Group(String n, boolean isExtraGroup){
		name = n;
		detected = false;
		detectedGroupColor = Color.rgb(0, 128, 0);
		undetectedGroupColor = Color.rgb(205, 0, 0);
		detectedTagColor = Color.rgb(0, 128, 0);
		undetectedTagColor = Color.rgb(205, 0, 0);
		this.isExtraGroup = isExtraGroup;
	}
	
	public void addTag(Tag tag){
		tagsInGroup.add(tag);
	}
	
	public void checkAllDetected(){
		// True only when every tag is detected; an empty group counts as detected.
		detected = true;
		for(int i=0; i<tagsInGroup.size(); i++){
			if(!tagsInGroup.get(i).detected){
				detected = false;
			}
		}
	}
	
	public int compareTo(Group group){
		// An extra group always reports itself smaller. Otherwise false sorts before true, so
		// undetected groups come first.
		if(isExtraGroup){
			return -1;
		}
		return Boolean.valueOf(this.detected).
			compareTo(group.detected);
	}
}
