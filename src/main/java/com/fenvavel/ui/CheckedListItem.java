/*
 * Holds one row of a checkable list: its main text, an RFID number as subtext, an initial checked
 * state and its source-array index.
 */
package com.fenvavel.ui;

public class CheckedListItem {

    public String subText;
    public String text;
    public boolean checked;
    public int originalArrayPos;

    public CheckedListItem(String text, String rfidNumber, boolean wasDetected, int originalArrayPosition){
        subText = rfidNumber;
        this.text = text;
        checked = wasDetected;
        originalArrayPos = originalArrayPosition;
    }
}
