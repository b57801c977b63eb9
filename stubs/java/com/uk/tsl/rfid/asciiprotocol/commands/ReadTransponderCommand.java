/*
 * Stand-in for the TSL ASCII protocol SDK's ReadTransponderCommand (which can't be had): the app
 * only creates and hands it out; the reader played here holds no tag memory to read.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public class ReadTransponderCommand extends AsciiCommand {

    private ReadTransponderCommand(boolean synchronous) {
        super(synchronous);
    }

    public static ReadTransponderCommand synchronousCommand() {
        return new ReadTransponderCommand(true);
    }
}
