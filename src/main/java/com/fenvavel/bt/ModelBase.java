package com.fenvavel.bt;

import android.os.Handler;
import android.os.Message;

import com.fenvavel.util.RFIDMessageTypes;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

/**
 * Base of the reader models: holds the commander the model works through and the handler that
 * its notifications are posted to.
 * <p>
 * Notifications use the codes of {@link RFIDMessageTypes}, as the RFID screens' handlers read
 * them: a tag, a battery level in percent, or "tag,rssi". Each carries its text in obj. With no
 * handler set nothing is sent.
 */
public class ModelBase {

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
        sendMessage(RFIDMessageTypes.MESSAGE_NOTIFICATION, epc);
    }

    protected void sendEPCRSSINotification(String epc, int rssi) {
        sendMessage(RFIDMessageTypes.MESSAGE_EPC_RSSI, epc + "," + rssi);
    }

    protected void sendBatteryLifeNotification(String batteryLevel) {
        sendMessage(RFIDMessageTypes.MESSAGE_BATTERY_LIFE, batteryLevel);
    }

    private void sendMessage(int what, String text) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(what, text);
            mHandler.sendMessage(message);
        }
    }
}
