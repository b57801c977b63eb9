/*
 * Stand-in for the TSL ASCII protocol SDK's BatteryStatusCommand (which can't be had): asks the
 * reader for its battery level in percent.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public class BatteryStatusCommand extends AsciiCommand {

    private int mBatteryLevel = -1;

    private BatteryStatusCommand(boolean synchronous) {
        super(synchronous);
    }

    public static BatteryStatusCommand synchronousCommand() {
        return new BatteryStatusCommand(true);
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    /** Set by the commander from the reader's answer. */
    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }
}
