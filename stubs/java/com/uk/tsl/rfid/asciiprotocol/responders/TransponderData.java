/*
 * Stand-in for the TSL ASCII protocol SDK's TransponderData (which can't be had): one transponder
 * seen by the reader, its EPC in hex and its RSSI in dBm (0 when the reader was not asked for it).
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

public class TransponderData {

    private final String mEpc;
    private final int mRssi;

    public TransponderData(String epc, int rssi) {
        mEpc = epc;
        mRssi = rssi;
    }

    public String getEpc() {
        return mEpc;
    }

    public int getRssi() {
        return mRssi;
    }
}
