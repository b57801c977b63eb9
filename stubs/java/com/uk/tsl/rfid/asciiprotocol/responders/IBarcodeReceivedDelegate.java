/*
 * Stand-in for the TSL ASCII protocol SDK's IBarcodeReceivedDelegate (which can't be had): told
 * of each barcode the reader scans. The reader played here has no barcode engine.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface IBarcodeReceivedDelegate {

    void barcodeReceived(String barcode);
}
