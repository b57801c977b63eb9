package com.fenvavel.bt;

import android.util.Log;

import com.fenvavel.dbo.IVTag;
import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FactoryDefaultsCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.ReadTransponderCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.WriteTransponderCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;

import java.util.HashMap;

/**
 * The Inventory model class sets up the relationships for capturing Barcode and
 * Transponder detections.
 *
 * While enabled, each transponder seen is formatted and passed on as an EPC
 * notification (or EPC and RSSI notification in multi tag scan mode).
 */
public class InventoryModel extends ModelBase {

    /**
     * These shared synchronous commands are handed to callers for reuse.
     */
    private final ReadTransponderCommand mReadCommand = ReadTransponderCommand.synchronousCommand();
    private final WriteTransponderCommand mWriteCommand = WriteTransponderCommand.synchronousCommand();

    private boolean mEnabled;
    private boolean mAnyTagSeen;
    private InventoryCommand mInventoryCommand;
    /**
     * A second InventoryCommand listens for responses, so receiving tags does not depend on the
     * configuration command.
     */
    private InventoryCommand mInventoryResponder;
    private BarcodeCommand mBarcodeResponder;

    private boolean multiTagScanMode;

    private HashMap<String, Boolean> reportedTags;

    private IVTag multiScanSelectedTag;

    public InventoryModel(boolean multiTagScanMode) {
        this.multiTagScanMode = multiTagScanMode;
        reportedTags = new HashMap<String, Boolean>();

        // Create the InventoryCommand which enables the Model to send
        // configuration settings to the TSLAsciiCommander and the Reader
        mInventoryCommand = new InventoryCommand();

        // Set the InventoryCommand to include RSSI, transponder checksums and
        // PC value in the results sent to the Model layer
        mInventoryCommand.setIncludeTransponderRssi(TriState.YES);
        mInventoryCommand.setIncludeChecksum(TriState.YES);
        mInventoryCommand.setIncludePC(TriState.YES);

        // Create a separate InventoryCommand to receive the transponder responses
        mInventoryResponder = new InventoryCommand();
        // Responses to commands that the library did not send, such as scans started on the
        // reader, are also captured.
        mInventoryResponder.setCaptureNonLibraryResponses(true);

        mInventoryResponder.setTransponderReceivedDelegate(new ITransponderReceivedDelegate() {

            // The count is never reset, so it totals every tag seen over the model's lifetime.
            int mTagsSeen = 0;

            @Override
            public void transponderReceived(TransponderData transponder, boolean moreAvailable) {

                mAnyTagSeen = true;

                // Authenticate and record the transponder data
                authenticateAndRecord(transponder.getEpc(), transponder.getRssi());
                mTagsSeen++;

                if (!moreAvailable) {

                    Log.d("TagCount", String.format("Tags seen: %s", mTagsSeen));
                }
            }

        });

        // Track whether any tag was seen during each response
        mInventoryResponder.setResponseLifecycleDelegate(new ICommandResponseLifecycleDelegate() {
            @Override
            public void responseBegan() {
                // The flag is cleared at the start of each response and set by each transponder in
                // it.
                mAnyTagSeen = false;
            }

            @Override
            public void responseEnded() {
            }
        });

        mBarcodeResponder = new BarcodeCommand();
        // Barcode lines are claimed here and then discarded.
        mBarcodeResponder.setCaptureNonLibraryResponses(true);
        mBarcodeResponder.setUseEscapeCharacter(TriState.YES);
        mBarcodeResponder.setBarcodeReceivedDelegate(new IBarcodeReceivedDelegate() {
            @Override
            public void barcodeReceived(String barcode) {
                // Barcodes are ignored
            }
        });
    }

    /**
     * Get the {@link ReadTransponderCommand} used for transponder reads
     */
    public ReadTransponderCommand getReadCommand() {
        return mReadCommand;
    }

    /**
     * Get the {@link WriteTransponderCommand} used for transponder writes
     */
    public WriteTransponderCommand getWriteCommand() {
        return mWriteCommand;
    }

    /**
     * Indicate if the {@link InventoryCommand} responder is enabled
     */
    public boolean enabled() {
        return mEnabled;
    }

    /**
     * Set the {@link InventoryCommand} responder as enabled or disabled
     */
    public void setEnabled(boolean enabled) {
        // Responders change only when the state changes, so repeated calls never add them twice.
        // The commander must already be set.
        boolean wasEnabled = mEnabled;
        mEnabled = enabled;
        if (wasEnabled != enabled) {
            if (enabled) {
                // Add the responder if being enabled
                getCommander().addResponder(mInventoryResponder);
                getCommander().addResponder(mBarcodeResponder);
            } else {
                // Remove the responder if being disabled
                getCommander().removeResponder(mInventoryResponder);
                getCommander().removeResponder(mBarcodeResponder);
            }
        }
    }

    /**
     * Get the {@link InventoryCommand} used to configure the device and decide
     * which events are sent to the Model
     */
    public InventoryCommand getCommand() {
        return mInventoryCommand;
    }

    /**
     * Reset the device to its factory default settings
     */
    public void resetDevice() {

        if (getCommander().isConnected()) {
            FactoryDefaultsCommand factoryDefaultsCommand = new FactoryDefaultsCommand();
            getCommander().executeCommand(factoryDefaultsCommand);
        }
    }

    /**
     * Use a take no action {@link InventoryCommand} to set the configuration
     * but don't actually perform an Inventory
     */
    public void updateConfiguration() {

        if (getCommander().isConnected()) {
            // Send the configuration but perform no action
            mInventoryCommand.setTakeNoAction(TriState.YES);

            getCommander().executeCommand(mInventoryCommand);
        }
    }

    public void getBatteryLife() {

        if (getCommander().isConnected()) {

            // Get the battery life
            final BatteryStatusCommand bsc = BatteryStatusCommand.synchronousCommand();
            getCommander().executeCommand(bsc);
            // A notification is sent only when the reader answered successfully.
            if (bsc.isSuccessful()) {
                sendBatteryLifeNotification("" + bsc.getBatteryLevel());
            }
        }
    }

    private void getSerialReaderNumber() {

        if (getCommander().isConnected()) {

            // Get the battery life
            final BatteryStatusCommand bsc = BatteryStatusCommand.synchronousCommand();
            getCommander().executeCommand(bsc);
            if (bsc.isSuccessful()) {
                sendBatteryLifeNotification("" + bsc.getBatteryLevel());
            }
        }
    }

    /**
     * Format a 24 character EPC into groups of four and send it on,
     * with its RSSI in multi tag scan mode, otherwise only the first time it is seen.
     */
    private void authenticateAndRecord(String epc, int signalstrength) {

        // EPCs that are not exactly 24 characters are ignored.
        if (epc.length() == 24) {
            String short_tag = epc.substring(0, 24);
            StringBuilder sb = new StringBuilder(short_tag);
            // Each insert shifts later positions by one. For example, 0123456789ABCDEF01234567
            // becomes 0123 4567 89AB CDEF 0123 4567.
            sb.insert(4, " ");
            sb.insert(9, " ");
            sb.insert(14, " ");
            sb.insert(19, " ");
            sb.insert(24, " ");
            short_tag = sb.toString();

            // Every read is sent with its RSSI, without de-duplication. A read of the selected tag
            // is sent a second time. A selected tag must be set before reads arrive.
            if (multiTagScanMode) {
                sendEPCRSSINotification(short_tag, signalstrength);

                if (multiScanSelectedTag.rfidNumber.equalsIgnoreCase(short_tag)) {
                    sendEPCRSSINotification(short_tag, signalstrength);
                }
            } else {
                // Each tag is reported once for the life of this model, because reportedTags is
                // never cleared.
                if (!reportedTags.containsKey(short_tag)) {
                    sendEPCNotification(short_tag);
                    reportedTags.put(short_tag, true);
                }
            }

        }
    }

    public IVTag getMultiScanSelectedTag() {
        return multiScanSelectedTag;
    }

    public void setMultiScanSelectedTag(IVTag multiScanSelectedTag) {
        this.multiScanSelectedTag = multiScanSelectedTag;
    }

    public boolean isMultiTagScanMode() {
        return multiTagScanMode;
    }

    public void setMultiTagScanMode(boolean multiTagScanMode) {
        this.multiTagScanMode = multiTagScanMode;
    }
}
