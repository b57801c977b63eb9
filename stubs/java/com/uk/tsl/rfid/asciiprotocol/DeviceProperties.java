/*
 * Stand-in for the TSL ASCII protocol SDK's DeviceProperties (which can't be had): the carrier
 * power limits of the reader that the AsciiCommander stand-in plays, in dBm.
 */
package com.uk.tsl.rfid.asciiprotocol;

public class DeviceProperties {

    private final int mMinimumCarrierPower;
    private final int mMaximumCarrierPower;

    public DeviceProperties(int minimumCarrierPower, int maximumCarrierPower) {
        mMinimumCarrierPower = minimumCarrierPower;
        mMaximumCarrierPower = maximumCarrierPower;
    }

    public int getMinimumCarrierPower() {
        return mMinimumCarrierPower;
    }

    public int getMaximumCarrierPower() {
        return mMaximumCarrierPower;
    }
}
