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
import com.fenvavel.util.RFIDMessageTypes;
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
 * Base for screens that use the Bluetooth RFID reader. Subclasses receive tag reads through
 * handleRFIDMessage and are told of a new connection through deviceConnected.
 */
public abstract class IVTRFIDLocationActivity extends FenvavelActivity {

	private static final String TAG = "IVTRFIDActivity";
	// Six groups of four hex digits, as produced for each tag
	static Pattern TAG_PATTERN = Pattern.compile("[0-9A-F]{4} [0-9A-F]{4} [0-9A-F]{4} [0-9A-F]{4} [0-9A-F]{4} [0-9A-F]{4}");
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// The TSL Bluetooth device
	private BluetoothDevice mDevice = null;
	// The SeekBar which shows and controls the Output Power
	private SeekBar readRangeBar;
	/**
	 * The read range is shown as a percentage: the lowest bar position reads 15% and the highest
	 * reads 100%.
	 */
	public static int READ_RANGE_BAR_MIN_PERCENT = 15;
	public static int READ_RANGE_BAR_MAX_PERCENT = 100;
	protected DataBaseHelper myDbHelper;
	public static final String BLUETOOTH_LABEL = "IVT";
	// Application state
	protected GlobalState gs;
	// RFID Handler
	RFIDHandler mGenericModelHandler;
	// Inventory model
	private InventoryModel mModel;
	private TextView readRangeTextView;
	private TextView batteryTextView;
	private ImageView batteryImageView;
	private View dividerView;
	// Bluetooth identifier
	protected String btReader;
	private static final boolean D = true;

	/**
	 * These defaults are used until setPowerBarLimits loads the connected reader's limits.
	 */
	private int mMaxPowerLevel = 29;
	private int mMinPowerLevel = 10;

	/**
	 * 0 means not connected, 1 means connecting and 2 means connected.
	 */
	public int connectionStatus;
	public boolean showDialog;

	protected boolean multiTagScanMode = false;

	private Drawable battery1, battery2, battery3, battery4;

	protected String bluetoothDeviceSerialNumber;

	/**
	 * Return the currently set AsciiCommander
	 */
	protected AsciiCommander getCommander() {
		return ((TSLBluetoothDeviceApplication) getApplication()).getCommander();
	}

	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it
	 *            is null.</b>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectionStatus = 0;

		battery1 = getResources().getDrawable(R.drawable.fullbattery);
		battery2 = getResources().getDrawable(R.drawable.battery_2);
		battery3 = getResources().getDrawable(R.drawable.battery_3);
		battery4 = getResources().getDrawable(R.drawable.battery_4);

		gs = (GlobalState) this.getApplication();
		myDbHelper = gs.getDbHelper();

		mGenericModelHandler = new RFIDHandler(this);

		// The commander is held by the application, so only the first activity creates it and
		// later ones reuse it. The LoggerResponder is added first so it sees every line before
		// passing it on.
		AsciiCommander commander = getCommander();
		if (commander == null) {
			try {
				TSLBluetoothDeviceApplication btApplication = (TSLBluetoothDeviceApplication) this.getApplication();
				commander = new AsciiCommander(this.getApplicationContext());
				btApplication.setCommander(commander);
				Log.d("IVT", "Commander Created");
				// Add the LoggerResponder - this simply echoes all
				// lines received from the reader to the log
				// and passes the responses on to the next responder
				commander.addResponder(new LoggerResponder());
				// Add a synchronous responder to handle synchronous response
				// lines
				commander.addSynchronousResponder();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Create the model layer
		mModel = new InventoryModel(multiTagScanMode);
		// The commander must be set before setEnabled(true), because enabling adds responders to
		// it.
		mModel.setCommander(commander);

		// Attach to the model layer
		mModel.setHandler(mGenericModelHandler);
		// Enable the model
		mModel.setEnabled(true);
		// This must run in onCreate, because connectToBtReader and the state receiver both use
		// connectingDialog.
		createCancelProgressDialog();
	}

	/**
	 * The saved reader id is used as the device address. An empty id means no reader was chosen,
	 * and then nothing happens.
	 */
	protected void connectToBtReader(boolean showDialog) {
		this.showDialog = showDialog;
		btReader = SharedPreferencesHelper.getBluetoothReaderId(this);
		if (!btReader.equals("")) {
			connectionStatus = 1;
			// Get the local Bluetooth adapter
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) {
				String reason = "Bluetooth is not available on this device\n" + "Application Quitting...";
				bluetoothNotAvailableError(reason);
				return;
			}

			if (showDialog)
				connectingDialog.show();
			connectToDevice(btReader, false);
		}
	}

	protected void bluetoothNotAvailableError(String reason) {
	}

	/**
	 * Obtain display elements and set initial states
	 */
	protected void setupReadRangeBar() {
		readRangeTextView = (TextView) findViewById(R.id.textViewReadRange);
		batteryTextView = (TextView) findViewById(R.id.textViewBatteryLife);
		batteryImageView = (ImageView) findViewById(R.id.imageViewBatteryLife);
		readRangeBar = (SeekBar) findViewById(R.id.seekBarReadRange);
		dividerView = findViewById(R.id.divider);

		if (readRangeBar != null) {
			// The progress is an offset above the minimum power, so the range is max minus min.
			readRangeBar.setMax(15); // set properly once a reader is connected

			readRangeBar.setProgress(15);
			// Register to know when the seek bar changes
			readRangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// update displayed power for user feedback
					updateReadRangeText(seekBar.getProgress());

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Adjust the Output Power
					int maxReadRangePowerForDevice = mMinPowerLevel + seekBar.getProgress();
					// The power is sent only when the drag ends, so one command goes out per
					// adjustment.
					sendReadRangeCommand(maxReadRangePowerForDevice);
					updateReadRangeText(seekBar.getProgress());

				}
			});
		}
	}

	/**
	 * For example, with min 10 and max 29: progress 19 gives 19/19*85+15 = 100%, progress 9 gives
	 * (int)(0.4737*85)+15 = 55%, and progress 0 gives 15%.
	 */
	private void updateReadRangeText(int progress) {
		float multi = (float) progress / (float) (mMaxPowerLevel - mMinPowerLevel);
		int read_min_max = READ_RANGE_BAR_MAX_PERCENT - READ_RANGE_BAR_MIN_PERCENT;
		int rangeMulti = (int) (multi * read_min_max);
		int finalValue = rangeMulti + READ_RANGE_BAR_MIN_PERCENT;

		readRangeTextView.setText("Read Range: " + finalValue + "%");
	}

	/**
	 * Gather the limits for the current device and setup UI accordingly
	 */
	private void setPowerBarLimits() {
		// Assumes the connected device supports getDeviceProperties

		// Get the limits for the connected device
		DeviceProperties deviceProperites = getCommander().getDeviceProperties();
		mMinPowerLevel = deviceProperites.getMinimumCarrierPower();
		mMaxPowerLevel = deviceProperites.getMaximumCarrierPower();
		// The bar is set to full so it matches the maximum power sent just after connecting.
		readRangeBar.setMax(mMaxPowerLevel - mMinPowerLevel);
		readRangeBar.setProgress(mMaxPowerLevel - mMinPowerLevel);

	}

	/**
	 * Sends the Output Power level to the reader
	 */
	private void sendReadRangeCommand(int power) {
		mModel.getCommand().setOutputPower(power);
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
		// Disabling removes the model's responders, so a paused screen receives no tag callbacks.
		super.onPause();

		// Disable the model while we are paused
		mModel.setEnabled(false);

		// Stop listening for messages
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommanderMessageReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-enable the model
		if (mModel != null)
			mModel.setEnabled(true);

		// Start listening for messages
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommanderMessageReceiver,
				new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
	}

	abstract public void handleRFIDMessage(String epc, int rssi);

	abstract public void deviceConnected();

	/**
	 * The BroadcastReceiver for receiving the states from the TSLAsciiCommander
	 */
	private BroadcastReceiver mCommanderMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (getCommander() != null) {
				switch (getCommander().getConnectionState()) {
				case CONNECTED:
					connectionStatus = 2;
					if (connectingDialog.isShowing())
						connectingDialog.dismiss();

					// The command is synchronous, so the serial number is available before the
					// reader record is saved.
					VersionInformationCommand vic = VersionInformationCommand.synchronousCommand();
					getCommander().executeCommand(vic);
					saveBTReader(getCommander().getConnectedDeviceName(), vic.getSerialNumber());
					deviceConnected();
					// get the battery life
					mModel.getBatteryLife();
					// This must come before the next line, so the reader's own maximum is sent
					// instead of the default 29.
					setPowerBarLimits();

					// start at the reader's maximum output power
					sendReadRangeCommand(mMaxPowerLevel);
					break;
				case DISCONNECTED:
					if (connectingDialog.isShowing())
						connectingDialog.dismiss();

					// The failure dialog appears only when the caller asked for dialogs.
					if (showDialog)
						showBluetoothConnectionFailedDialog();

					connectionStatus = 0;

					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// Disconnect from the reader
		this.disconnectDevice();
		// Release the model as we are destroyed
		mModel = null;
		Log.d("IVT", "On Destroy");
		super.onDestroy();
	}

	/**
	 * Establish a connection with the device
	 *
	 * @param address
	 *            The MAC address of the device to connect to
	 * @param secure
	 *            Indicate if the device should be connected via a secure socket
	 */
	private void connectToDevice(String address, boolean secure) {
		// Get the BluetoothDevice object
		mDevice = mBluetoothAdapter.getRemoteDevice(address);
		if (mDevice != null) {
			getCommander().connect(mDevice);
		} else {
			Log.e(TAG, "Unable to obtain BluetoothDevice!");
		}
	}

	/**
	 * Stop the TSL Bluetooth device connection
	 */
	public void disconnectDevice() {
		getCommander().disconnect();
	}

	/**
	 * The activity is held weakly so that queued messages do not keep a destroyed activity alive.
	 * Any exception in handling, including a cleared reference, is logged and the message is
	 * dropped.
	 */
	private static class RFIDHandler extends Handler {
		private final WeakReference<IVTRFIDLocationActivity> mTarget;

		public RFIDHandler(IVTRFIDLocationActivity base) {
			mTarget = new WeakReference<IVTRFIDLocationActivity>(base);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case RFIDMessageTypes.MESSAGE_NOTIFICATION:
					// Raw text from the reader; extract any tag numbers in it
					String rfidData = (String) msg.obj;
					Log.d("IVT-BT", rfidData);
					// Lines starting with these prefixes are never searched for tag numbers.
					if (!rfidData.startsWith("ER:") && !rfidData.startsWith("BC:")) {

						Matcher m = TAG_PATTERN.matcher(rfidData);
						// Every match in one line is reported. The RSSI is 0 because the raw text
						// carries none.
						while (m.find()) {
							String short_tag = rfidData.substring(m.start(), m.end());

							mTarget.get().handleRFIDMessage(short_tag, 0);

						}
					}
					break;
				case RFIDMessageTypes.MESSAGE_EPC_RSSI:
					// "epc,rssi"
					String[] res = ((String) msg.obj).split(",");
					String valueHex = res[0];
					int rssi = Integer.parseInt(res[1]);
					mTarget.get().handleRFIDMessage(valueHex, rssi);

					break;
				case RFIDMessageTypes.MESSAGE_BATTERY_LIFE:
					// Battery level in percent
					if (mTarget.get().batteryTextView != null) {
						String levelS = (String) msg.obj;
						mTarget.get().batteryTextView.setText("Batt: " + levelS + "%");

						// The text is set before parsing, so a non-numeric level still shows its
						// text but keeps the previous icon.
						int batteryPercent = Integer.parseInt(levelS);

						// 75 and above shows full, 50 to 74 shows battery_2, 25 to 49 shows
						// battery_3, and below 25 shows battery_4.
						if (batteryPercent >= 75) {
							mTarget.get().batteryImageView.setImageDrawable(mTarget.get().battery1);
						} else if (batteryPercent >= 50) {
							mTarget.get().batteryImageView.setImageDrawable(mTarget.get().battery2);
						} else if (batteryPercent >= 25) {
							mTarget.get().batteryImageView.setImageDrawable(mTarget.get().battery3);
						} else {
							mTarget.get().batteryImageView.setImageDrawable(mTarget.get().battery4);
						}

					}
				default:
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, "Reader message " + msg.what + " not handled", e);
			}
		}
	}

	SweetAlertDialog connectingDialog;
	private void saveBTReader(String BTreader, String BTSerial) {
		// Insert the reader record, or update its timestamps if it already exists
		IVTReader exists = myDbHelper.dataSourceReader.getObjectWithReaderSerial(BTSerial);
		if (exists == null) {
			String saved_uuid = ToolBox.generateUUID();
			long startDateTimestamp = System.currentTimeMillis();
			String readerID = SharedPreferencesHelper.getReaderId(this);
			IVTReader newReader = new IVTReader(saved_uuid, startDateTimestamp, readerID, BTSerial, BTreader,
					System.currentTimeMillis());
			myDbHelper.dataSourceReader.insertObject(newReader);

		} else {
			exists.syncTimestamp = System.currentTimeMillis();
			exists.connectTime = System.currentTimeMillis();
			myDbHelper.dataSourceReader.updateObject(exists);
		}
	}

	private void createCancelProgressDialog() {
		connectingDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		connectingDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		connectingDialog.setTitleText("Establishing connection with\nRFID reader");
		// Only the Cancel button closes the dialog. It dismisses and resets the status but sends
		// nothing to the commander.
		connectingDialog.setCancelable(false);
		connectingDialog.setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sDialog) {
				sDialog.dismiss();
				connectionStatus = 0;
			}
		});
	}

	public void showConnectionSuccessfullDialog() {
		SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
				.setTitleText("Connection established!");
		pDialog.setCancelable(false);
		pDialog.show();
	}

	private void showBluetoothConnectionFailedDialog() {
		new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE).setTitleText("Connection failed!")
				.setConfirmText("Ok").setContentText("Please ensure the bluetooth\n reader is turned on and\n your device's bluetooth\n is enabled.")
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
					}
				}).show();
	}

	protected void setSelectedTag(IVTag selectedTag) {
		if (mModel != null)
			mModel.setMultiScanSelectedTag(selectedTag);
	}
}
