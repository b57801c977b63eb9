/*
 * Stand-in for the TSL ASCII protocol SDK's ITransponderReceivedDelegate (which can't be had):
 * told of each transponder in an inventory response; moreAvailable is false for the last one.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface ITransponderReceivedDelegate {

    void transponderReceived(TransponderData transponder, boolean moreAvailable);
}
