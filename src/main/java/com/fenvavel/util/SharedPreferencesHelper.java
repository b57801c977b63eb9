/*
 * Static accessors over one preferences file. Each call fetches the preferences object again, and
 * a getter returns a fixed default when its key is absent. Most methods only read or write a key.
 * getReaderId creates and saves an ID on first use. getReaderType converts a stored ordinal and
 * also reads an older boolean key. getCurrentEmployee uses the stored UUID to query the database.
 */
package com.fenvavel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvavel.barcode.BarcodeFunctionHelper;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTEmployee;

/**
 * All values live in the private "FenvavelPrefs" file. Setters use commit, which writes
 * synchronously; its result is ignored.
 */
public class SharedPreferencesHelper {

	/**
	 * Public, unlike the other keys; the key string equals the constant's name.
	 */
	public static final String TYPEGROUP = "TYPEGROUP";
	private static final String KEY_PAST_DUE_REMINDERS_ALWAYS_ON = "KEY_PAST_DUE_REMINDERS_ALWAYS_ON";
	private static final String KEY_PICKUP_YELLOWS = "KEY_PICKUP_YELLOWS";
	private static final String KEY_AUTO_SYNC = "KEY_AUTO_SYNC";
	private static final String KEY_TAG_EXTRA_INFORMATION = "KEY_TAG_EXTRA_INFORMATION";
	private static final String TYPE_SELECTION_KEY = "TYPE_SELECTION_KEY";

	/**
	 * Returns an empty string, not null, when no login has been stored; the password getter below
	 * does the same.
	 */
	public static String getAccountLogin(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getString("emailAccount", "");
	}

	public static String getAccountPassword(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getString("password", "");
	}

	/**
	 * Defaults to 1 when "appLevel" was never stored.
	 */
	public static int getAppType(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getInt("appLevel", 1);
	}
	
	public static boolean useWifiForSync(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getBoolean("useWifi", true);
	}
	
	public static void setUseWifiForSync(boolean useWifi, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("useWifi", useWifi);
		editor.commit();
	}

	/**
	 * Generates a UUID on the first call and saves it, so later calls return that same value. For
	 * example, the first call finds no "readerId", stores a new UUID and returns it, and the next
	 * call reads it back.
	 */
	public static String getReaderId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE);
		String readerId = prefs.getString("readerId", null);
		if(readerId == null) {
			readerId = ToolBox.generateUUID();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("readerId", readerId);
			editor.commit();
		}

		return readerId;
	}

	public static boolean getIsFullSync(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getBoolean("fullSync", false);
	}
	
	/**
	 * 0 means no sync has been recorded. The setter stores whatever value the caller passes.
	 */
	public static long getLastSyncTime(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getLong("lastSync", 0);
	}

	public static void setLastSyncTime(Context context, long toSet) {
		SharedPreferences.Editor editor = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).edit();
		editor.putLong("lastSync", toSet);
		editor.commit();
	}

	/**
	 * Saves the ordinal, so the enum order is the stored format: WIFI 0, BLUETOOTH 1, BARCODE 2.
	 */
	public static void setReaderType(ReaderType readerType, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).edit();
		editor.putInt("readerType", readerType.ordinal());
		editor.commit();
	}

	/**
	 * The initial BLUETOOTH is always overwritten by one of the two branches. If "readerType" has
	 * never been saved, the older "useWifiReader" boolean decides, and when it is also missing the
	 * default true gives WIFI. Otherwise the stored ordinal is mapped back through values(), and
	 * an ordinal outside 0-2 throws ArrayIndexOutOfBoundsException. A stored BARCODE (ordinal 2)
	 * comes back as BLUETOOTH whenever BarcodeFunctionHelper reports barcode scanning disabled.
	 */
	public static ReaderType getReaderType(Context context, DataBaseHelper dbo) {
		ReaderType readerType = ReaderType.BLUETOOTH;

		SharedPreferences prefs = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE);
		if(!prefs.contains("readerType")) {
			readerType = prefs.getBoolean("useWifiReader", true) ? ReaderType.WIFI : ReaderType.BLUETOOTH;
		} else {
			int readerTypeOrdinal = prefs.getInt("readerType", 0);
			readerType = ReaderType.values()[readerTypeOrdinal];

			if(readerType == ReaderType.BARCODE) {
				if(!BarcodeFunctionHelper.barcodeEnabled(context, dbo)) {
					readerType = ReaderType.BLUETOOTH;
				}
			}
		}

		return readerType;
	}
	
	/**
	 * One-shot flag: returns true on every call until flagResetRDSTimestamp writes false. Nothing
	 * in this class sets it back to true.
	 */
	public static boolean resetRDSTimestamp(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getBoolean("rdsSyncTimestampReset86", true);
	}
	
	public static void flagResetRDSTimestamp(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("rdsSyncTimestampReset86", false);
		editor.commit();
	} 

	public static void setBluetoothReaderId(String readerId, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).edit();
		editor.putString("bluetoothReaderId", readerId);
		editor.commit();
	}

	public static String getBluetoothReaderId(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getString("bluetoothReaderId", "");
	}

	/**
	 * With no stored UUID, the empty string is passed to the query, so what comes back then
	 * depends on queryForEmployeeByUUID.
	 */
	public static IVTEmployee getCurrentEmployee(Context context, DataBaseHelper dbo) {
		String employeeUUID = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getString("employeeUUID", "");
		return dbo.esd.queryForEmployeeByUUID(employeeUUID);
	}

	public static void setAccountTypeGroup(String typeGroup, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).edit();
		editor.putString(TYPEGROUP, typeGroup);
		editor.commit();
	}

	/**
	 * Returns null when unset, unlike the account getters, which return an empty string;
	 * getLastTypeSelected does the same.
	 */
	public static String getAccountTypeGroup(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getString(TYPEGROUP, null);
	}

	public static void setLastTypeSelected(String typeSelected, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).edit();
		editor.putString(TYPE_SELECTION_KEY, typeSelected);
		editor.commit();
	}

	public static String getLastTypeSelected(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getString(TYPE_SELECTION_KEY, null);
	}
	
	public static void setPastDueRemindersAlwaysOn(boolean isAlwaysOn, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_PAST_DUE_REMINDERS_ALWAYS_ON, isAlwaysOn);
		editor.commit();
	}
	
	public static boolean getPastDueRemindersAlwaysOn(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getBoolean(KEY_PAST_DUE_REMINDERS_ALWAYS_ON, false);
	}
	
	/**
	 * No setter for this key exists in this class, so it reads true unless written elsewhere;
	 * getAutoSyncEnabled is the same.
	 */
	public static boolean getPickupYellows(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getBoolean(KEY_PICKUP_YELLOWS, true);
	}
	
	public static boolean getAutoSyncEnabled(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getBoolean(KEY_AUTO_SYNC, true);
	}

	/**
	 * 0 when no extra-information sync time has been stored.
	 */
	public static long getExtraInformationSynctimestamp(Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getLong(KEY_TAG_EXTRA_INFORMATION, 0);
	}

	public static void setExtraInformationSyncTimestamp(long timestampMS, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).edit();
		editor.putLong(KEY_TAG_EXTRA_INFORMATION, timestampMS);
		editor.commit();
	}

	/**
	 * The key is chosen by the caller and shares the file with every other setting here. Returns 0
	 * for a mark never shown.
	 */
	public static long getLastShownTimeCoachMark(String key, Context context) {
		return context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).getLong(key, 0);
	}

	/**
	 * Stores the current wall-clock time in milliseconds under the given key.
	 */
	public static void setLastShownTimeCoachMark(String mark, Context context) {
		long timeMark = System.currentTimeMillis();
		SharedPreferences.Editor editor = context.getSharedPreferences("FenvavelPrefs", Context.MODE_PRIVATE).edit();
		editor.putLong(mark, timeMark);
		editor.commit();
	}
}
