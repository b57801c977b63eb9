package com.fenvavel.barcode;

/**
 * What the scan screen shows after a read: a message and the two counters of the calling screen.
 */
public class BarcodeScanResult {
	public String message;
	public int number1;
	public int number2;

	public BarcodeScanResult(String message, int number1, int number2) {
		this.message = message;
		this.number1 = number1;
		this.number2 = number2;
	}
}
