package com.fenvavel.barcode;

/**
 * Receives each barcode read by the scan screen. A null result means there is nothing to show.
 */
public interface BarcodeListener {
	public BarcodeScanResult barcodeRead(String barcode);
}
