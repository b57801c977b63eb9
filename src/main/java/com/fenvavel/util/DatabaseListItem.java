/*
 * Holds a name and sub-text for one list entry, plus the int passed in as originalArrayPos.
 */
package com.fenvavel.util;

public class DatabaseListItem {
    public int originalArrayPos;
    public String name;
    public String subText;

    public DatabaseListItem(int originalArrayPos, String name, String subText){
        this.originalArrayPos = originalArrayPos;
        this.name = name;
        this.subText = subText;
    }
}
