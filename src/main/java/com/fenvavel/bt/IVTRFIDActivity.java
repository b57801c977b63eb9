/*
 * Base activity that opens a connection to an RFID reader when it is created and passes each tag
 * read on to subclasses through handleRFIDMessage. The saved reader type chooses the path. One
 * path runs a CombinedRFIDCommunication on its own thread. The Bluetooth path wires the
 * application-wide AsciiCommander and an InventoryModel to the same RFIDHandler. Both paths post
 * Messages to that handler, which parses tag lines, id/RSSI pairs, connection states and battery
 * levels on the main thread. For Bluetooth, commander state changes arrive as a local broadcast
 * that is registered only between onResume and onPause. On connect, the reader is recorded in the
 * database, its power range is read and full power is sent.
 */
package com.fenvavel.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTReader;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.ui.FenvavelActivity;
import com.fenvavel.util.CombinedRFIDCommunication;
import com.fenvavel.util.RFIDMessageTypes;
import com.fenvavel.util.ReaderType;
import com.fenvavel.util.SharedPreferencesHelper;
import com.fenvavel.util.ToolBox;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.DeviceProperties;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base Activity for RFID related activities.
 * <p/>
 * This base activity provides connection handling for Bluetooth and WiFi readers.
 * An abstract method, handleRFIDMessage defined below, will be called with a TAG ID plus RSSI
 * for bluetooth / WiFi readers.  This is the main mechanism by which application
 * activities are able to react to scanned tags.
 */

public abstract class IVTRFIDActivity extends FenvavelActivity {

    /**
     * Used as the log tag when the handler catches an exception.
     */
    private static final String TAG = "IVTRFIDActivity";
    private static final boolean D = true;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice mDevice = null; // device currently/last connected to
    /**
     * The four battery icons in falling charge order; the handler picks one by the bands 75, 50
     * and 25 percent.
     */
    private Drawable battery1;
    private Drawable battery2;
    private Drawable battery3;
    private Drawable battery4;

    protected GlobalState gs;
    protected DataBaseHelper myDbHelper;
    protected ReaderType readerType;
    protected String btReader;
    protected String bluetoothDeviceSerialNumber;

    public static final String BLUETOOTH_LABEL = "IVT";
    /**
     * Holds 0 before any connection, 1 while connecting and 2 once the Bluetooth commander reports
     * CONNECTED.
     */
    public int connectionStatus;

    /**
     * Built in onCreate before any connection starts, so the handler and the broadcast receiver
     * can always call isShowing on it.
     */
    SweetAlertDialog connectingDialog;
    /**
     * Created only on the Bluetooth path with a saved reader id. It stays null otherwise and after
     * onDestroy, which is why the lifecycle methods and setSelectedTag check it.
     */
    private InventoryModel mModel;
    private TextView readRangeTextView;
    private TextView batteryTextView;
    private ImageView batteryImageView;
    private SeekBar readRangeBar;
    private View dividerView;
    /**
     * Defaults used until setPowerBarLimits replaces them with the connected reader's carrier
     * power range. The bar's progress is an offset above mMinPowerLevel.
     */
    private int mMaxPowerLevel = 29;
    private int mMinPowerLevel = 10;
    /**
     * The shown read range is scaled into this band, so an empty bar reads 15% and a full bar
     * reads 100%.
     */
    public static int READ_RANGE_BAR_MIN_PERCENT = 15;
    public static int READ_RANGE_BAR_MAX_PERCENT = 100;
    /**
     * Runs on wifiThread. It is set for the WiFi type, and also for the Bluetooth type when no
     * reader id is saved.
     */
    private CombinedRFIDCommunication wifiCommunication;
    private Thread wifiThread;
    /**
     * Read once, when onCreate builds the InventoryModel, so changing it after super.onCreate does
     * not reach the model.
     */
    protected boolean multiTagScanMode = false;


    /**
     * Matches six groups of four uppercase hex digits separated by single spaces, for example
     * "0123 4567 89AB CDEF 0123 4567". Lowercase or differently spaced ids are not found.
     */
    static Pattern TAG_PATTERN = Pattern.compile("[0-9A-F]{4} [0-9A-F]{4} [0-9A-F]{4} [0-9A-F]{4} [0-9A-F]{4} [0-9A-F]{4}");

    /**
     * The handler holds the activity only weakly, so queued messages do not keep a finished
     * activity alive. If get() returns null, the resulting exception is logged by the catch and
     * the message is lost.
     */
    private static class RFIDHandler extends Handler {

        private final WeakReference<IVTRFIDActivity> mTarget;

        public RFIDHandler(IVTRFIDActivity target) {
            mTarget = new WeakReference<IVTRFIDActivity>(target);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case RFIDMessageTypes.MESSAGE_NOTIFICATION: // RFID line received

                        // The raw text line as received from the reader.
                        String readline = (String) msg.obj;
                        Matcher matcher;
                        String tagId;
                        Log.d("IVT-BT", readline);

                        // Lines beginning with these prefixes are dropped before pattern matching,
                        // so nothing inside them is reported as a tag.
                        if (readline.startsWith("ER:") || readline.startsWith("BC:")) {
                            // this isn't a tag record
                            break;
                        }

                        matcher = TAG_PATTERN.matcher(readline);
                        // One line may hold several ids, and each match is reported separately.
                        // RSSI is passed as 0 because this format carries no signal strength.
                        while (matcher.find()) {
                            tagId = readline.substring(matcher.start(), matcher.end());
                            mTarget.get().handleRFIDMessage(tagId, 0);
                        }
                        break;
                    case RFIDMessageTypes.MESSAGE_EPC_RSSI: // tag id and RSSI, comma separated

                        String data = (String) msg.obj;
                        // Expects "id,rssi", for example "3000ABCD,-52", which gives id "3000ABCD"
                        // and RSSI -52. A missing comma or a non-numeric RSSI throws, the outer
                        // catch logs it, and the read is not reported.
                        String[] tokens = data.split(",");
                        String btTagId = tokens[0];
                        int btTagRSSI = Integer.parseInt(tokens[1]);
                        mTarget.get().handleRFIDMessage(btTagId, btTagRSSI);

                        break;
                    case RFIDMessageTypes.MESSAGE_CONNECTION_STATE: // connection state change

                        // arg1 carries the connection state; the progress dialog is closed first
                        // in each case so the result is not hidden behind it.
                        switch (msg.arg1) {
                            case RFIDMessageTypes.CONNECTION_STATE_CONNECTED:
                                if (mTarget.get().connectingDialog.isShowing())
                                    mTarget.get().connectingDialog.dismiss();
                                mTarget.get().deviceConnected();
                                break;
                            case RFIDMessageTypes.CONNECTION_STATE_DISCONNECTED:
                                if (mTarget.get().connectingDialog.isShowing())
                                    mTarget.get().connectingDialog.dismiss();
                                mTarget.get().showConnectionDisconnectedDialog();
                                break;
                            case RFIDMessageTypes.CONNECTION_STATE_FAILED:
                                if (mTarget.get().connectingDialog.isShowing())
                                    mTarget.get().connectingDialog.dismiss();
                                mTarget.get().showConnectionFailedDialog();
                                break;
                        }
                        break;
                    case RFIDMessageTypes.MESSAGE_BATTERY_LIFE: // battery status
                        // The battery views are non-null only after setupReadRangeBar found them
                        // in the layout; otherwise the update is skipped.
                        if (mTarget.get().batteryTextView != null) {
                            String batteryPercent = (String) msg.obj;
                            mTarget.get().batteryTextView.setText("Batt: " + batteryPercent + "%");
                            // Example: 80 selects battery1, 60 selects battery2, 30 selects
                            // battery3 and 10 selects battery4. Text that is not a number throws
                            // after the label has already been set.
                            int batteryLevel = Integer.parseInt(batteryPercent);
                            if (batteryLevel >= 75) {
                                mTarget.get().batteryImageView.setImageDrawable(mTarget.get().battery1);

                            } else if (batteryLevel >= 50) {
                                mTarget.get().batteryImageView.setImageDrawable(mTarget.get().battery2);

                            } else if (batteryLevel >= 25) {
                                mTarget.get().batteryImageView.setImageDrawable(mTarget.get().battery3);

                            } else {
                                mTarget.get().batteryImageView.setImageDrawable(mTarget.get().battery4);
                            }
                        }

                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Reader message " + msg.what + " not handled", e);
            }
        }
    }

    private RFIDHandler mHandler;

    /**
     * The commander lives on the application object, so it outlives one activity and later screens
     * reuse it.
     */
    protected AsciiCommander getCommander() {
        return ((TSLBluetoothDeviceApplication) getApplication()).getCommander();
    }

    /**
     * Receive the AsciiCommander messages
     */
    private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Received messages from the AsciiCommander

            if (getCommander() != null) {
                // The state is read from the commander itself, not from the intent.
                switch (getCommander().getConnectionState()) {
                    case CONNECTED:
                        // Set the status as connected
                        connectionStatus = 2;
                        if (connectingDialog.isShowing())
                            connectingDialog.dismiss();
                        // Get the version info from the device
                        VersionInformationCommand command = VersionInformationCommand.synchronousCommand();
                        getCommander().executeCommand(command);
                        saveBTReader(getCommander().getConnectedDeviceName(), command.getSerialNumber());
                        deviceConnected();
                        // The battery level is requested first. The power range is then read from
                        // the device, and full power is sent, matching the full bar that
                        // setPowerBarLimits leaves.
                        mModel.getBatteryLife();
                        setPowerBarLimits();
                        sendReadRangeCommand(mMaxPowerLevel);
                        break;

                    // A disconnect shows the Bluetooth failure dialog even after a working
                    // session, and its OK button finishes the activity.
                    case DISCONNECTED:

                        if (connectingDialog.isShowing()) {
                            connectingDialog.dismiss();
                        }

                        showBluetoothConnectionFailedDialog();

                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 0: no connection yet
        connectionStatus = 0;

        battery1 = getResources().getDrawable(R.drawable.fullbattery);
        battery2 = getResources().getDrawable(R.drawable.battery_2);
        battery3 = getResources().getDrawable(R.drawable.battery_3);
        battery4 = getResources().getDrawable(R.drawable.battery_4);


        // The same application object is also cast to TSLBluetoothDeviceApplication in
        // getCommander, so it has to be both types.
        gs = (GlobalState) getApplication();
        myDbHelper = gs.getDbHelper();

        // Must run before any connection starts, because the handler and the receiver touch
        // connectingDialog.
        createCancelProgressDialog();
        readerType = SharedPreferencesHelper.getReaderType(IVTRFIDActivity.this, gs.getDbHelper());
        btReader = SharedPreferencesHelper.getBluetoothReaderId(IVTRFIDActivity.this);

        mHandler = new RFIDHandler(IVTRFIDActivity.this);


        if (connectionStatus == 0) {
            // 1: connecting
            connectionStatus = 1;

            // The WiFi path only starts the thread; its results arrive as messages on mHandler.
            if (readerType == ReaderType.WIFI) {
                wifiCommunication = new CombinedRFIDCommunication(mHandler);
                wifiThread = new Thread(wifiCommunication);
                wifiThread.start();
                connectingDialog.show();
            } else if (readerType == ReaderType.BLUETOOTH) {

                // A Bluetooth type with no saved reader id falls back to the same thread-based
                // communication as WiFi.
                if (btReader.equals("")) {
                    wifiCommunication = new CombinedRFIDCommunication(mHandler);
                    wifiThread = new Thread(wifiCommunication);
                    wifiThread.start();
                    connectingDialog.show();
                } else {

                    // Get local Bluetooth adapter
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // If the adapter is null, then Bluetooth is not supported
                    if (mBluetoothAdapter == null) {
                        // The base implementation does nothing. Returning here leaves mModel null,
                        // so the later lifecycle null checks skip it.
                        bluetoothNotAvailableError("Bluetooth is not available on this device" + "\n"
                                + "Application Quitting...");
                        return;
                    }


                    AsciiCommander commander = getCommander();
                    // Don't recreate the commander if the application already holds one
                    if (commander == null) {
                        try {
                            //Get the Commander
                            TSLBluetoothDeviceApplication application = (TSLBluetoothDeviceApplication) this.getApplication();

                            // Stored on the application so that later activities find it through
                            // getCommander instead of creating another.
                            commander = new AsciiCommander(getApplicationContext());
                            application.setCommander(commander);
                            Log.d(BLUETOOTH_LABEL, "Commander Created");
                            // Add any desired response providers to the commander
                            commander.addResponder(new LoggerResponder());
                            commander.addSynchronousResponder();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //create the inventory model
                    mModel = new InventoryModel(multiTagScanMode);
                    mModel.setCommander(commander);
                    mModel.setHandler(mHandler);
                    // Enabled here and then toggled by onPause and onResume.
                    mModel.setEnabled(true);


                    connectingDialog.show();

                    if (readerType == ReaderType.BLUETOOTH) {
                        // mDevice is set only by connectToDevice, so a fresh instance connects by
                        // address from the saved reader id.
                        if (mDevice == null) {
                            connectToDevice(btReader, false);
                        } else {
                            reconnectDevice();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the read range and battery views, so it works only after a layout holding them has
     * been set.
     */
    protected void setupReadRangeBar() {
        readRangeTextView = (TextView) findViewById(R.id.textViewReadRange);
        batteryTextView = (TextView) findViewById(R.id.textViewBatteryLife);
        batteryImageView = (ImageView) findViewById(R.id.imageViewBatteryLife);
        readRangeBar = (SeekBar) findViewById(R.id.seekBarReadRange);
        dividerView = findViewById(R.id.divider);


        if (readRangeBar != null) {
            // Only Bluetooth readers expose power and battery, so these views are hidden for other
            // types.
            if (readerType != ReaderType.BLUETOOTH) {
                readRangeBar.setVisibility(View.GONE);
                readRangeTextView.setVisibility(View.GONE);
                batteryTextView.setVisibility(View.GONE);
                batteryImageView.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            } else {
                readRangeBar.setMax(15);
                readRangeBar.setProgress(15);
                readRangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Power is the minimum plus the bar offset; with a minimum of 10 and
                        // progress 5, power 15 is sent.
                        sendReadRangeCommand(mMinPowerLevel + seekBar.getProgress());
                        updateReadRangeText(seekBar.getProgress());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // The text follows every drag step, but a command is sent only on release
                        // in onStopTrackingTouch.
                        updateReadRangeText(seekBar.getProgress());
                    }
                });
            }
        }

    }

    private void updateReadRangeText(int seekBarProgress) {
        // Example with min 10 and max 29: progress 19 gives 1.0*85+15 = 100%; progress 9 gives
        // 0.47*85 = 40, plus 15 = 55%; progress 0 gives 15%.
        float ratio = (float) seekBarProgress / (float) (mMaxPowerLevel - mMinPowerLevel);
        int displayedProgress = (int) (ratio * (READ_RANGE_BAR_MAX_PERCENT - READ_RANGE_BAR_MIN_PERCENT))
                + READ_RANGE_BAR_MIN_PERCENT;
        readRangeTextView.setText("Read Range: " + displayedProgress + "%");
    }

    /**
     * Called after connect, so the bar spans exactly the reader's power range and starts at full.
     */
    private void setPowerBarLimits() {
        DeviceProperties props = getCommander().getDeviceProperties();
        mMinPowerLevel = props.getMinimumCarrierPower();
        mMaxPowerLevel = props.getMaximumCarrierPower();

        // Configure slider
        readRangeBar.setMax(mMaxPowerLevel - mMinPowerLevel);
        readRangeBar.setProgress(mMaxPowerLevel - mMinPowerLevel);

    }

    private void sendReadRangeCommand(int rangeValue) {
        // The power is set on the model's command object, and updateConfiguration then applies it
        // to the reader.
        mModel.getCommand().setOutputPower(rangeValue);
        mModel.updateConfiguration();

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering matches the registration in onResume, so state changes are not handled
        // while the screen is paused.
        if (readerType == ReaderType.BLUETOOTH) {
            if (mModel != null) {
                mModel.setEnabled(false);
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommanderMessageReceiver);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (readerType == ReaderType.BLUETOOTH) {
            if (mModel != null) {
                mModel.setEnabled(true);
            }
            // Register to receive messages.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(mCommanderMessageReceiver,
                            new IntentFilter("TSLAsciiCommanderStateChangedNotification"));

        }
    }

    @Override
    public void onDestroy() {
        // The Bluetooth link is closed before the reader thread is asked to stop, and only when
        // this screen took it (mModel is made only then). Nulling mModel turns later
        // setSelectedTag calls into no-ops.
        if (readerType == ReaderType.BLUETOOTH && mModel != null) {
            disconnectDevice();

        }
        // Runs for every reader type; it does nothing when no communication thread was created.
        stopThread();
        mModel = null;
        Log.d(BLUETOOTH_LABEL, "On Destroy");
        super.onDestroy();
    }


    private void connectToDevice(String deviceMACAddress, boolean secure) {
        // btReader holds the reader's Bluetooth address, as saved in preferences.
        mDevice = mBluetoothAdapter.getRemoteDevice(deviceMACAddress);
        if (mDevice != null) {
            getCommander().connect(mDevice);
        } else {
            Log.e("IVTRFIDActivity", "Unable to obtain BluetoothDevice!");
        }
    }

    public void disconnectDevice() {
        getCommander().disconnect();
    }

    public void reconnectDevice() {
        // Used only when mDevice is already set, that is, after connectToDevice has run in this
        // instance.
        getCommander().connect(null);
    }

    private void saveBTReader(String deviceName, String btSerial) {
        // Readers are keyed by serial number. A first connection inserts a row with a new UUID and
        // the app's reader id; a repeat connection only refreshes its sync and connect times.
        IVTReader checkReader = myDbHelper.dataSourceReader.getObjectWithReaderSerial(btSerial);

        if (checkReader == null) {
            IVTReader btReader = new IVTReader(ToolBox.generateUUID(), System.currentTimeMillis(), SharedPreferencesHelper.getReaderId(IVTRFIDActivity.this),
                    btSerial, deviceName, System.currentTimeMillis());
            myDbHelper.dataSourceReader.insertObject(btReader);
        } else {
            checkReader.syncTimestamp = System.currentTimeMillis();
            checkReader.connectTime = System.currentTimeMillis();
            myDbHelper.dataSourceReader.updateObject(checkReader);
        }

    }

    /**
     * Initialize the cancel progress dialog to use while a connection is in progress
     */
    private void createCancelProgressDialog() {
        connectingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        connectingDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        connectingDialog.setTitleText("Establishing connection with\nRFID reader");
        // Back cannot close the dialog; only Cancel, which finishes the activity, ends the wait.
        connectingDialog.setCancelable(false);
        connectingDialog.setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                finish();
            }
        });
    }

    public void showConnectionSuccessfullDialog() {

        SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE).setTitleText("Connection established!");
        dialog.setCancelable(false);
        dialog.show();

    }

    private void showConnectionFailedDialog() {
        // Its OK button finishes the activity, so a failed connection always leaves the screen.
        SweetAlertDialog connectionFailedDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).
                setTitleText("Connection Failed!")
                .setConfirmText("Ok")
                .setContentText("Please ensure the RFID reader is switched on.\nWiFi on this device has to be enabled too.")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        finish();

                    }
                });
        connectionFailedDialog.show();
    }

    private void showBluetoothConnectionFailedDialog() {
        SweetAlertDialog connectionFailedDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).
                setTitleText("Connection failed!")
                .setConfirmText("Ok")
                .setContentText("Please ensure the bluetooth\n reader is turned on and\n your device's bluetooth\n is enabled.")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        finish();

                    }
                });
        connectionFailedDialog.show();
    }

    private void showConnectionDisconnectedDialog() {
        // Uses the same wording as the failure dialog and likewise finishes the activity on OK.
        SweetAlertDialog connectionFailedDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).
                setTitleText("Connection failed!")
                .setConfirmText("Ok")
                .setContentText("Please ensure the RFID reader is switched on.\nWiFi on this device has to be enabled too.")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        finish();

                    }
                });
        connectionFailedDialog.show();
    }

    /**
     * Method that is called after a reader connects
     */
    abstract public void deviceConnected();

    /**
     * Method called when Bluetooth is not available on the device
     */
    protected void bluetoothNotAvailableError(String message) {

    }

    /**
     * Asks the communication thread to stop; it does not wait for the thread to end.
     */
    protected void stopThread() {
        if (wifiCommunication != null) {
            wifiCommunication.requestStop();
        }
    }

    /**
     * Method that is called when a tag is read
     */
    abstract public void handleRFIDMessage(String readMessage, int RSSIStrength);

    protected void setSelectedTag(IVTag selectedTag) {
        // Without a model, as on the WiFi path or after onDestroy, the selection is ignored.
        if (mModel != null) {
            mModel.setMultiScanSelectedTag(selectedTag);
        }
    }

}
