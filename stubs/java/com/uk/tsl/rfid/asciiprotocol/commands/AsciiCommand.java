/*
 * Stand-in for the TSL ASCII protocol SDK's command base (which can't be had): a command the
 * AsciiCommander stand-in executes, and whether the reader answered it successfully.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public abstract class AsciiCommand {

    private final boolean mSynchronous;
    private boolean mSuccessful;

    protected AsciiCommand(boolean synchronous) {
        mSynchronous = synchronous;
    }

    /** True for commands made by synchronousCommand(), answered through the synchronous responder. */
    public boolean isSynchronous() {
        return mSynchronous;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    /** Set by the commander when the reader has answered. */
    public void setSuccessful(boolean successful) {
        mSuccessful = successful;
    }
}
