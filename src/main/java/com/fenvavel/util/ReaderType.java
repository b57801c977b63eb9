/*
 * Kinds of tag reader. They are stored by ordinal, so reordering them changes what saved values
 * mean.
 */
package com.fenvavel.util;

public enum ReaderType {
	WIFI, BLUETOOTH, BARCODE
}
