/*
 * Stand-in for the TSL ASCII protocol SDK's FactoryDefaultsCommand (which can't be had): returns
 * the reader's settings to their defaults.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

public class FactoryDefaultsCommand extends AsciiCommand {

    public FactoryDefaultsCommand() {
        super(false);
    }
}
