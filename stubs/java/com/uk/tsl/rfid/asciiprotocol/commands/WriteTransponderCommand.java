/*
 * Stand-in for the TSL ASCII protocol SDK's WriteTransponderCommand (which can't be had): the app
 * only creates and hands it out; the reader played here holds no tag memory to write.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public class WriteTransponderCommand extends AsciiCommand {

    private WriteTransponderCommand(boolean synchronous) {
        super(synchronous);
    }

    public static WriteTransponderCommand synchronousCommand() {
        return new WriteTransponderCommand(true);
    }
}
