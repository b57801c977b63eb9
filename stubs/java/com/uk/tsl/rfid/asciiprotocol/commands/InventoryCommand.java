/*
 * Stand-in for the TSL ASCII protocol SDK's InventoryCommand (which can't be had). Executed, it
 * sets the reader's output power and whether RSSI is reported (with take-no-action set it does
 * nothing more). Added as a responder with captureNonLibraryResponses, it takes the inventories
 * the reader's trigger starts and tells its delegates of each transponder.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.IReaderResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;

import java.util.List;

public class InventoryCommand extends AsciiCommand implements IReaderResponder {

    /** Output power value meaning "leave it as the reader has it". */
    public static final int NOT_SPECIFIED = -1;

    private TriState mIncludeTransponderRssi = TriState.NOT_SPECIFIED;
    private TriState mIncludeChecksum = TriState.NOT_SPECIFIED;
    private TriState mIncludePC = TriState.NOT_SPECIFIED;
    private TriState mTakeNoAction = TriState.NOT_SPECIFIED;
    private int mOutputPower = NOT_SPECIFIED;
    private boolean mCaptureNonLibraryResponses;
    private ITransponderReceivedDelegate mTransponderReceivedDelegate;
    private ICommandResponseLifecycleDelegate mResponseLifecycleDelegate;

    public InventoryCommand() {
        super(false);
    }

    public TriState getIncludeTransponderRssi() {
        return mIncludeTransponderRssi;
    }

    public void setIncludeTransponderRssi(TriState includeTransponderRssi) {
        mIncludeTransponderRssi = includeTransponderRssi;
    }

    public void setIncludeChecksum(TriState includeChecksum) {
        mIncludeChecksum = includeChecksum;
    }

    public void setIncludePC(TriState includePC) {
        mIncludePC = includePC;
    }

    public TriState getTakeNoAction() {
        return mTakeNoAction;
    }

    public void setTakeNoAction(TriState takeNoAction) {
        mTakeNoAction = takeNoAction;
    }

    public int getOutputPower() {
        return mOutputPower;
    }

    public void setOutputPower(int outputPower) {
        mOutputPower = outputPower;
    }

    public void setCaptureNonLibraryResponses(boolean captureNonLibraryResponses) {
        mCaptureNonLibraryResponses = captureNonLibraryResponses;
    }

    public void setTransponderReceivedDelegate(ITransponderReceivedDelegate delegate) {
        mTransponderReceivedDelegate = delegate;
    }

    public void setResponseLifecycleDelegate(ICommandResponseLifecycleDelegate delegate) {
        mResponseLifecycleDelegate = delegate;
    }

    @Override
    public boolean capturesInventoryScans() {
        return mCaptureNonLibraryResponses;
    }

    @Override
    public boolean processInventoryResponse(List<TransponderData> transponders, boolean libraryCommand) {
        if (!libraryCommand && !mCaptureNonLibraryResponses) {
            return false;
        }
        if (mResponseLifecycleDelegate != null) {
            mResponseLifecycleDelegate.responseBegan();
        }
        if (mTransponderReceivedDelegate != null) {
            for (int i = 0; i < transponders.size(); i++) {
                mTransponderReceivedDelegate.transponderReceived(transponders.get(i), i < transponders.size() - 1);
            }
        }
        if (mResponseLifecycleDelegate != null) {
            mResponseLifecycleDelegate.responseEnded();
        }
        return true;
    }
}
