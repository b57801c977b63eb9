/*
 * Stand-in for the TSL ASCII protocol SDK's TriState (which can't be had): a command parameter
 * that is set on, set off, or left as the reader has it.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum TriState {
    YES, NO, NOT_SPECIFIED
}
