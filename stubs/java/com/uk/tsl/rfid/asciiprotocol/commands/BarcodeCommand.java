/*
 * Stand-in for the TSL ASCII protocol SDK's BarcodeCommand (which can't be had). The reader played
 * here has no barcode engine, so as a responder it never takes an inventory response and its
 * delegate is never called.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.IReaderResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;

import java.util.List;

public class BarcodeCommand extends AsciiCommand implements IReaderResponder {

    private boolean mCaptureNonLibraryResponses;
    private TriState mUseEscapeCharacter = TriState.NOT_SPECIFIED;
    private IBarcodeReceivedDelegate mBarcodeReceivedDelegate;

    public BarcodeCommand() {
        super(false);
    }

    public void setCaptureNonLibraryResponses(boolean captureNonLibraryResponses) {
        mCaptureNonLibraryResponses = captureNonLibraryResponses;
    }

    public void setUseEscapeCharacter(TriState useEscapeCharacter) {
        mUseEscapeCharacter = useEscapeCharacter;
    }

    public void setBarcodeReceivedDelegate(IBarcodeReceivedDelegate delegate) {
        mBarcodeReceivedDelegate = delegate;
    }

    @Override
    public boolean capturesInventoryScans() {
        return false;
    }

    @Override
    public boolean processInventoryResponse(List<TransponderData> transponders, boolean libraryCommand) {
        return false;
    }
}
