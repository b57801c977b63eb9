package com.fenvavel.bt;

import androidx.multidex.MultiDexApplication;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

public class TSLBluetoothDeviceApplication extends MultiDexApplication {

    /**
     * The field is static, so every activity shares one commander for the life of the process.
     */
    private static AsciiCommander commander;

    /**
     * Return the currently active AsciiCommander
     * <p>
     * An AsciiCommander is shared for use by all the Activities and Fragments
     */
    public AsciiCommander getCommander() {
        return commander;
    }

    /**
     * Set the current active AsciiCommander to use
     */
    public void setCommander(AsciiCommander commander) {

        this.commander = commander;
    }

}
