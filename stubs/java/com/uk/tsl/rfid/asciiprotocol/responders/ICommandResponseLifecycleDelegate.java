/*
 * Stand-in for the TSL ASCII protocol SDK's ICommandResponseLifecycleDelegate (which can't be
 * had): told when a response from the reader begins and when it ends.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface ICommandResponseLifecycleDelegate {

    void responseBegan();

    void responseEnded();
}
