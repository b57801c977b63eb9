/*
 * Holds a help entry's title, message and video URL.
 */
package com.fenvavel.util;

public class HelpVideoLink {

    public String title;
    public String helpMessage;
    public String videoURL;

    public HelpVideoLink(String title, String helpMessage, String videoURL){
        this.title = title;
        this.helpMessage = helpMessage;
        this.videoURL = videoURL;
    }

    @Override
    public String toString(){
        // Shown as the title, then the message on the next line.
        return title + "\n" + helpMessage;
    }
}
