/*
 * Stand-in for the TSL ASCII protocol SDK's responder interface (which can't be had): what the
 * AsciiCommander stand-in hands the reader's inventory responses to, the responder added last
 * first, until one takes the response.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import java.util.List;

public interface IReaderResponder {

    /** True when this responder takes the inventories that the reader's trigger starts. */
    boolean capturesInventoryScans();

    /**
     * An inventory response: the transponders seen, in order. libraryCommand is true when the
     * app's own executed command asked for it, false for a trigger pull. Returns true when the
     * response was taken, so later responders don't see it.
     */
    boolean processInventoryResponse(List<TransponderData> transponders, boolean libraryCommand);
}
