package com.fenvavel.barcode;

/**
 * The screen a scan comes from. It travels as its ordinal in the "ScanScreen" extra.
 */
public enum BarcodeScanScreenType {
	BARCODE_SCAN_SCREEN_TYPE_DISPATCH, BARCODE_SCAN_SCREEN_TYPE_ALLOCATE, BARCODE_SCAN_SCREEN_TYPE_LOCATION, BARCODE_SCAN_SCREEN_TYPE_TAG_ASSIGN
}
