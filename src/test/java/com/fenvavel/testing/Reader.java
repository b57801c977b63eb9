package com.fenvavel.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvavel.FenvavelAndroid;
import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.menu.FenvavelMenu;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A scan test's reader: an IVT Bluetooth reader paired with the phone, and the tags in its range
 * (a file of its own, which the Bluetooth stand-in and the WiFi stand-in read). Also reads the
 * scan screens' dialogs and expandable lists as a person sees them.
 */
public class Reader extends ExternalResource {

	public static final String ADDRESS = "00:11:22:33:44:55";

	private File tagFile;
	private String previousTagFile;

	@Override
	protected void before() throws IOException {
		// A screen that takes the WiFi path must dial this machine, never the reader's own address
		assertTrue(System.getProperty("fenvavel.wifi.reader.host", "").startsWith("127."));
		previousTagFile = System.getProperty(AsciiCommander.TAGS_FILE_PROPERTY);
		tagFile = File.createTempFile("reader-tags", ".txt");
		tagFile.deleteOnExit();
		System.setProperty(AsciiCommander.TAGS_FILE_PROPERTY, tagFile.getPath());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("IVT-1");
		shadowOf(adapter).setBondedDevices(Set.of(device));
	}

	@Override
	protected void after() {
		if (previousTagFile != null) {
			System.setProperty(AsciiCommander.TAGS_FILE_PROPERTY, previousTagFile);
		} else {
			System.clearProperty(AsciiCommander.TAGS_FILE_PROPERTY);
		}
		tagFile.delete();
	}

	public String tagFile() {
		return tagFile.getPath();
	}

	/** Puts these tags (EPC, optionally ",RSSI", one a line) in the reader's range. */
	public void inRange(String... lines) throws IOException {
		Files.write(tagFile.toPath(), Arrays.asList(lines));
	}

	/** Opens the home menu at this app level and picks the paired reader in its reader list. */
	public FenvavelMenu choose(int appLevel) {
		RuntimeEnvironment.getApplication().getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, Context.MODE_PRIVATE)
				.edit().putInt(FenvavelAndroid.APP_LEVEL, appLevel).commit();
		FenvavelMenu menu = Robolectric.buildActivity(FenvavelMenu.class).setup().get();
		menu.onNavigationItemSelected(0, 0);
		return menu;
	}

	/** The reader picker in the home menu's action bar. */
	public static Spinner picker(FenvavelMenu menu) {
		shadowOf(Looper.getMainLooper()).idle();
		Spinner spinner = find(menu.findViewById(R.id.my_toolbar));
		assertTrue(spinner != null);
		return spinner;
	}

	private static Spinner find(View view) {
		if (view instanceof Spinner) {
			return (Spinner) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Spinner spinner = find(((ViewGroup) view).getChildAt(i));
				if (spinner != null) {
					return spinner;
				}
			}
		}
		return null;
	}

	/** What each entry of the picker shows. */
	public static List<String> rows(Spinner picker) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < picker.getAdapter().getCount(); i++) {
			View row = picker.getAdapter().getView(i, null, picker);
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		}
		return rows;
	}

	/** The reader's trigger is held: one more scan of the tags in range. */
	public static void scanAgain() {
		ShadowLooper.idleMainLooper(AsciiCommander.SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	/** Stores a tag as the app keeps it (the RFID in groups of four). */
	public static IVTag storeTag(String rfid, String name) {
		IVTag tag = new IVTag(-1, rfid, name, UUID.randomUUID().toString(), System.currentTimeMillis());
		tag.barcode = "";
		tag.rowId = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper().tagsd.insertTag(tag);
		return tag;
	}

	/** The title of the dialog shown last. */
	public static String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString();
	}

	/** The message of the dialog shown last. */
	public static String dialogContent() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString();
	}

	/** Presses the confirm button of the dialog shown last. */
	public static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row (group or child) of the list that shows this text, or null. */
	public static View row(ExpandableListView list, String text) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			View group = adapter.getGroupView(g, true, null, list);
			if (shows(group, text)) {
				return group;
			}
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View child = adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list);
				if (shows(child, text)) {
					return child;
				}
			}
		}
		return null;
	}

	/** Taps the child row of the list that shows this text. */
	public static void tap(ExpandableListView list, String text) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View child = adapter.getChildView(g, c, false, null, list);
				if (shows(child, text)) {
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.performItemClick(child, flat, list.getItemIdAtPosition(flat));
					return;
				}
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Whether a row that the list shows, as of its last refresh, shows this text. */
	public static boolean listed(ExpandableListView list, String text) {
		for (int flat = 0; flat < list.getAdapter().getCount(); flat++) {
			if (shows(list.getAdapter().getView(flat, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	/** The name of the group whose rows show this text, or null. */
	public static String groupOf(ExpandableListView list, String text) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (shows(adapter.getChildView(g, c, false, null, list), text)) {
					return text(adapter.getGroupView(g, true, null, list)).trim();
				}
			}
		}
		return null;
	}

	/** The background colour of the row that shows this text. */
	public static int colorOf(ExpandableListView list, String text) {
		View row = row(list, text);
		assertTrue("no row shows " + text, row != null);
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	private static boolean shows(View view, String text) {
		return text(view).contains(text);
	}

	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
			}
		}
		return all.toString();
	}
}
