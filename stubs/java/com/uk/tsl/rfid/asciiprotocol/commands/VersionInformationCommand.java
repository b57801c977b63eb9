/*
 * Stand-in for the TSL ASCII protocol SDK's VersionInformationCommand (which can't be had): asks
 * the reader for its serial number.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public class VersionInformationCommand extends AsciiCommand {

    private String mSerialNumber;

    private VersionInformationCommand(boolean synchronous) {
        super(synchronous);
    }

    public static VersionInformationCommand synchronousCommand() {
        return new VersionInformationCommand(true);
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    /** Set by the commander from the reader's answer. */
    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }
}
