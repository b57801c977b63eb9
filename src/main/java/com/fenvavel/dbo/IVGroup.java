/*
 * A named group of tags with a detection flag and an optional other job that also uses the group.
 * The constructor starts with an empty tag list, so getTagsInGroup queries the database only after
 * setTagsInGroup(null).
 */
package com.fenvavel.dbo;

import java.util.ArrayList;

public class IVGroup implements Comparable<IVGroup>{
    public long rowId;
    public ArrayList<IVTag> tagsInGroup;
    public String name;
    public boolean detected;
    public IVJob otherJob; //other job that mentions the group... i.e., overlapping group
    
    public IVGroup(long rowId, String name){
        this.rowId = rowId;
        this.name = name;
        
        this.tagsInGroup = new ArrayList<IVTag>();
        this.detected = false;
        this.otherJob = null;
    }
    
    public ArrayList<IVTag> getTagsInGroup(DataBaseHelper db){
        if (this.tagsInGroup == null){
            this.tagsInGroup = db.tagsd.queryForTagsInGroup(this);
        }
        return this.tagsInGroup;
    }
    
    public void setTagsInGroup(ArrayList<IVTag> tagsInGroup){
        this.tagsInGroup = tagsInGroup;
    }
    
    @Override
    public String toString() {
        return this.name;
    }
    
    /**
     * Compares the detected flag only, so undetected groups come first and groups with the same
     * flag compare equal whatever their names.
     */
    @Override
    public int compareTo(IVGroup another) {
        return Boolean.valueOf(this.detected).compareTo(another.detected);
    }

}
