/*
 * Two static helpers for barcode scanning: a check that the current employee, read through the
 * shared preferences and the database, may scan, and a short beep after a read.
 */
package com.fenvavel.barcode;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.util.SharedPreferencesHelper;

public class BarcodeFunctionHelper {

	/**
	 * Made on the first beep and then kept for every later call, so one generator at full volume
	 * on the notification stream serves every screen.
	 */
	private static ToneGenerator toneGenerator;

	/**
	 * Barcode reading is open only to the active employee whose barCodeEnabled is "1".
	 */
	public static boolean barcodeEnabled(Context context, DataBaseHelper dbo) {
		IVTEmployee employee = SharedPreferencesHelper.getCurrentEmployee(context, dbo);
		return employee != null && "1".equals(employee.barCodeEnabled);
	}

	public static void playBarcodeScannedSound(Context context) {
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		}
		// A proportional beep that lasts 150 ms.
		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
	}
}
