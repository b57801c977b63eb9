/*
 * Stand-in for the TSL ASCII protocol SDK's LoggerResponder (which can't be had): writes each
 * transponder of every inventory response to the log and passes the response on.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import android.util.Log;

import java.util.List;

public class LoggerResponder implements IReaderResponder {

    private static final String TAG = "LoggerResponder";

    @Override
    public boolean capturesInventoryScans() {
        return false;
    }

    @Override
    public boolean processInventoryResponse(List<TransponderData> transponders, boolean libraryCommand) {
        for (TransponderData transponder : transponders) {
            Log.d(TAG, "EP: " + transponder.getEpc() + " RI: " + transponder.getRssi());
        }
        return false;
    }
}
