/*
 * Holds a titled list of extra scanned tags for display, with the color starting as red. Groups
 * sort by title using String.compareTo, which is case-sensitive, so "B" comes before "a".
 */
package com.fenvavel.dbo;

import android.graphics.Color;

import java.util.ArrayList;

public class ExtraDispatchGroup implements Comparable<ExtraDispatchGroup>{
    public String title;
    public ArrayList<IVTag> extraTagsScanned;
    public int listViewColor;
    
    public ExtraDispatchGroup(String title){
        this.title = title;
        this.extraTagsScanned = new ArrayList<IVTag>();
        this.listViewColor = Color.RED;
    }
    
    @Override
    public int compareTo(ExtraDispatchGroup rhs){
        return this.title.compareTo(rhs.title);
    }
}
