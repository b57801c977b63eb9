package com.fenvavel.bt;

import android.os.Handler;
import android.os.Message;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

/**
 * Base of the reader models: holds the commander the model works through and the handler that
 * its notifications are posted to.
 * <p>
 * Message codes, as the RFID screens' handlers read them: 2 is a tag, 4 is a battery level in
 * percent and 5 is "tag,rssi". Each carries its text in obj. With no handler set nothing is sent.
 */
public class ModelBase {

    public static final int MESSAGE_EPC = 2;
    public static final int MESSAGE_BATTERY_LIFE = 4;
    public static final int MESSAGE_EPC_RSSI = 5;

    private AsciiCommander mCommander;
    private Handler mHandler;

    public AsciiCommander getCommander() {
        return mCommander;
    }

    public void setCommander(AsciiCommander commander) {
        mCommander = commander;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    protected void sendEPCNotification(String epc) {
        sendMessage(MESSAGE_EPC, epc);
    }

    protected void sendEPCRSSINotification(String epc, int rssi) {
        sendMessage(MESSAGE_EPC_RSSI, epc + "," + rssi);
    }

    protected void sendBatteryLifeNotification(String batteryLevel) {
        sendMessage(MESSAGE_BATTERY_LIFE, batteryLevel);
    }

    private void sendMessage(int what, String text) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(what, text);
            mHandler.sendMessage(message);
        }
    }
}
