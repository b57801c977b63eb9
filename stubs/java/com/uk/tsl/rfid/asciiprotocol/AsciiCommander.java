/*
 * Stand-in for the TSL ASCII protocol SDK's AsciiCommander (the Bluetooth UHF RFID reader link),
 * which can't be had. It plays the reader itself:
 * - connect(BluetoothDevice) succeeds for a device paired with this phone (in the Bluetooth
 *   adapter's bonded devices) and with the Bluetooth connect permission granted; connect(null)
 *   reconnects the last device. Each change to CONNECTED or DISCONNECTED is broadcast through
 *   LocalBroadcastManager with the action "TSLAsciiCommanderStateChangedNotification".
 * - The serial number is the device address's twelve hex digits; the battery level is the
 *   system property "fenvavel.reader.battery" (percent, 100 when unset).
 * - While connected and a responder captures reader-started inventories (an InventoryCommand with
 *   setCaptureNonLibraryResponses(true), as the app's InventoryModel adds when enabled), the
 *   trigger is held: a scan runs at once and then every SCAN_INTERVAL_MS on the main looper. A
 *   scan reads the text file named by the system property "fenvavel.reader.tags" (one EPC a line,
 *   optionally followed by ",RSSI"; spaces inside the EPC are ignored) and hands its tags to the
 *   responders, the one added last first, until one takes them. RSSI is reported once an
 *   InventoryCommand asking for it has been executed (0 otherwise or when the line has none).
 */
package com.uk.tsl.rfid.asciiprotocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.commands.AsciiCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FactoryDefaultsCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IReaderResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AsciiCommander {

    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    public static final String STATE_CHANGED_NOTIFICATION = "TSLAsciiCommanderStateChangedNotification";
    public static final String TAGS_FILE_PROPERTY = "fenvavel.reader.tags";
    public static final String BATTERY_PROPERTY = "fenvavel.reader.battery";
    /** Time between the scans of a held trigger. */
    public static final long SCAN_INTERVAL_MS = 1000;

    private static final String TAG = "AsciiCommander";
    private static final int MINIMUM_CARRIER_POWER = 10;
    private static final int MAXIMUM_CARRIER_POWER = 30;

    private final Context mContext;
    private Handler mMainHandler;
    private final List<IReaderResponder> mResponders = new ArrayList<IReaderResponder>();
    private final DeviceProperties mDeviceProperties = new DeviceProperties(MINIMUM_CARRIER_POWER, MAXIMUM_CARRIER_POWER);

    private ConnectionState mState = ConnectionState.DISCONNECTED;
    private BluetoothDevice mDevice;
    private String mDeviceName;
    private boolean mSynchronousResponderAdded;
    private Runnable mPendingConnection;

    // The reader's own settings, changed by the commands it executes
    private int mOutputPower = MAXIMUM_CARRIER_POWER;
    private boolean mIncludeRssi = false;

    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            if (isConnected() && triggerHeld()) {
                List<TransponderData> transponders = readTagsInRange();
                // The responder added last (the screen in front) sees the response first
                List<IReaderResponder> responders = new ArrayList<IReaderResponder>(mResponders);
                for (int i = responders.size() - 1; i >= 0; i--) {
                    if (responders.get(i).processInventoryResponse(transponders, false)) {
                        break;
                    }
                }
                scheduleScan(SCAN_INTERVAL_MS);
            }
        }
    };

    public AsciiCommander(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void addResponder(IReaderResponder responder) {
        mResponders.add(responder);
        if (isConnected()) {
            scheduleScan(0);
        }
    }

    public void removeResponder(IReaderResponder responder) {
        mResponders.remove(responder);
    }

    /** Lets synchronous commands (those made by synchronousCommand()) be answered. */
    public void addSynchronousResponder() {
        mSynchronousResponderAdded = true;
    }

    /**
     * Connect to the reader; the outcome is broadcast once the main looper runs. A null device
     * reconnects the last one.
     */
    public void connect(BluetoothDevice device) {
        final BluetoothDevice target = device != null ? device : mDevice;
        if (mPendingConnection != null) {
            mainHandler().removeCallbacks(mPendingConnection);
        }
        mPendingConnection = new Runnable() {
            @Override
            public void run() {
                mPendingConnection = null;
                String name = pairedDeviceName(target);
                if (name != null) {
                    mDevice = target;
                    mDeviceName = name;
                    setState(ConnectionState.CONNECTED);
                    scheduleScan(0);
                } else {
                    Log.w(TAG, "Reader " + (target == null ? "(none)" : target.getAddress()) + " is not paired");
                    setState(ConnectionState.DISCONNECTED);
                }
            }
        };
        mState = ConnectionState.CONNECTING;
        mainHandler().post(mPendingConnection);
    }

    public void disconnect() {
        if (mPendingConnection != null) {
            mainHandler().removeCallbacks(mPendingConnection);
            mPendingConnection = null;
        }
        mainHandler().removeCallbacks(mScan);
        setState(ConnectionState.DISCONNECTED);
    }

    public boolean isConnected() {
        return mState == ConnectionState.CONNECTED;
    }

    public ConnectionState getConnectionState() {
        return mState;
    }

    public String getConnectedDeviceName() {
        return isConnected() ? mDeviceName : null;
    }

    public DeviceProperties getDeviceProperties() {
        return mDeviceProperties;
    }

    /** Send a command to the reader and take its answer into the command. */
    public void executeCommand(AsciiCommand command) {
        boolean successful = false;
        if (isConnected() && (!command.isSynchronous() || mSynchronousResponderAdded)) {
            if (command instanceof VersionInformationCommand) {
                ((VersionInformationCommand) command).setSerialNumber(mDevice.getAddress().replace(":", "").toUpperCase(Locale.ROOT));
                successful = true;
            } else if (command instanceof BatteryStatusCommand) {
                Integer level = batteryLevel();
                if (level != null) {
                    ((BatteryStatusCommand) command).setBatteryLevel(level);
                    successful = true;
                }
            } else if (command instanceof InventoryCommand) {
                successful = configureInventory((InventoryCommand) command);
            } else if (command instanceof FactoryDefaultsCommand) {
                mOutputPower = mDeviceProperties.getMaximumCarrierPower();
                mIncludeRssi = false;
                successful = true;
            }
        }
        command.setSuccessful(successful);
    }

    private boolean configureInventory(InventoryCommand command) {
        int power = command.getOutputPower();
        if (power != InventoryCommand.NOT_SPECIFIED
                && (power < mDeviceProperties.getMinimumCarrierPower() || power > mDeviceProperties.getMaximumCarrierPower())) {
            return false;
        }
        if (power != InventoryCommand.NOT_SPECIFIED) {
            mOutputPower = power;
        }
        if (command.getIncludeTransponderRssi() != TriState.NOT_SPECIFIED) {
            mIncludeRssi = command.getIncludeTransponderRssi() == TriState.YES;
        }
        if (command.getTakeNoAction() != TriState.YES) {
            // An inventory asked for by the app: its answer goes to the command itself
            command.processInventoryResponse(readTagsInRange(), true);
        }
        return true;
    }

    /** The output power the reader is set to, in dBm. */
    public int getOutputPower() {
        return mOutputPower;
    }

    private boolean triggerHeld() {
        for (IReaderResponder responder : mResponders) {
            if (responder.capturesInventoryScans()) {
                return true;
            }
        }
        return false;
    }

    private void scheduleScan(long delayMillis) {
        if (triggerHeld() && !mainHandler().hasCallbacks(mScan)) {
            mainHandler().postDelayed(mScan, delayMillis);
        }
    }

    /** A handler on the current main looper (a test host may give each test a new one). */
    private Handler mainHandler() {
        if (mMainHandler == null || mMainHandler.getLooper() != Looper.getMainLooper()) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }

    private void setState(ConnectionState state) {
        ConnectionState previous = mState;
        mState = state;
        // Every connection is told, so each screen that connects hears of it; a disconnect only
        // when the state changes.
        if (state != previous || state == ConnectionState.CONNECTED) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(STATE_CHANGED_NOTIFICATION));
        }
    }

    /** The device's name when it is paired and may be connected to, else null. */
    private String pairedDeviceName(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        // The adapter the app itself pairs and picks readers with
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null || !bonded.contains(device)) {
                return null;
            }
            String name = device.getName();
            return name != null ? name : device.getAddress();
        } catch (SecurityException e) {
            Log.w(TAG, "No Bluetooth connect permission", e);
            return null;
        }
    }

    private Integer batteryLevel() {
        String value = System.getProperty(BATTERY_PROPERTY, "100").trim();
        try {
            int level = Integer.parseInt(value);
            return level >= 0 && level <= 100 ? level : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The tags in the reader's range, as the file names them at this moment. */
    private List<TransponderData> readTagsInRange() {
        List<TransponderData> transponders = new ArrayList<TransponderData>();
        String path = System.getProperty(TAGS_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return transponders;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                String epc = fields[0].replaceAll("\\s", "").toUpperCase(Locale.ROOT);
                if (epc.isEmpty()) {
                    continue;
                }
                int rssi = 0;
                if (fields.length > 1 && mIncludeRssi) {
                    try {
                        rssi = Integer.parseInt(fields[1].trim());
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Bad RSSI in line: " + line);
                    }
                }
                transponders.add(new TransponderData(epc, rssi));
            }
        } catch (IOException e) {
            Log.w(TAG, "No tags file " + path, e);
        }
        return transponders;
    }
}
