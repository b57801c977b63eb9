/*
 * Tests the home menu's Info screens and its Bluetooth reader picker. The Bluetooth adapter comes
 * from a Robolectric shadow: pair() sets its bonded devices in the order given, and device()
 * builds shadow devices with a chosen address and name. Discovery, found devices and bond changes
 * are driven through broadcast(), which sends each intent and idles the main looper so receivers
 * have run before the next check. openMenu and opened from SetupScreens start each screen and
 * fetch the one it launches.
 */
package com.fenvavel;

import static com.fenvavel.testing.SetupScreens.openMenu;
import static com.fenvavel.testing.SetupScreens.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvavel.menu.ActivityInfoMenu;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.testing.Reader;
import com.fenvavel.util.ReaderType;
import com.fenvavel.util.SharedPreferencesHelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The home menu's Info screens and its reader picker with the pairing screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoAndReaderTest {

	/**
	 * Titles and links in the order the list must show them; each row must start an ACTION_VIEW
	 * intent for its link.
	 */
	private static final String[][] HELP_VIDEOS = {
			{ "Connect To The RFID Reader", "https://videos.example/rfid-connect" },
			{ "Tag Assignment", "https://videos.example/tag-assignment" },
			{ "Job Assignment", "https://videos.example/job-assignment" },
			{ "Fixed Job Scan", "https://videos.example/fixed-job-scan" },
			{ "Job Dispatch/Allocation", "https://videos.example/job-dispatch" },
			{ "Job Pickup", "https://videos.example/job-pickup" },
			{ "Sync Function", "https://videos.example/sync-function" },
			{ "Tag Edit", "https://videos.example/tag-edit" },
			{ "Job Edit", "https://videos.example/job-edit" },
			{ "Job Delete", "https://videos.example/job-delete" },
			{ "Group Assignment", "https://videos.example/group-assignment" },
	};

	private ShadowBluetoothAdapter bluetooth;

	@Before
	public void setUp() {
		// Taken once per test; tests that need Bluetooth turned on call setEnabled themselves.
		bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
	}

	@Test
	public void helpVideoLinksOpenEachLinkToView() {
		FenvavelMenu menu = openMenu(2);
		menu.findViewById(R.id.buttonInfo).performClick();
		ActivityInfoMenu info = opened(menu, ActivityInfoMenu.class);
		// The version text is built from BuildConfig, so it follows the build's version name.
		assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) info.findViewById(R.id.textViewVersion)).getText().toString());
		info.findViewById(R.id.helpVideosButton).performClick();
		ActivityHelpVideoLinks links = opened(info, ActivityHelpVideoLinks.class);

		ListView list = links.findViewById(R.id.listViewHelpVideoLinks);
		assertEquals(HELP_VIDEOS.length, list.getAdapter().getCount());
		// Each row's title is checked after trimming, and then the row is clicked and its started
		// intent is checked.
		for (int i = 0; i < HELP_VIDEOS.length; i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			assertEquals(HELP_VIDEOS[i][0], row.getText().toString().trim());
			shadowOf(list).performItemClick(i);
			Intent view = shadowOf(links).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(HELP_VIDEOS[i][1]), view.getData());
		}
	}

	@Test
	public void pickerListsPairedIvtReadersAndStoresTheChosenOne() {
		BluetoothDevice first = device("00:11:22:33:44:01", "IVT-1001");
		BluetoothDevice second = device("00:11:22:33:44:03", "IVT-1002");
		// The headset and the device with no name are left out of the picker; the LinkedHashSet in
		// pair() keeps the bonded order, so the readers keep the order given.
		pair(first, device("00:11:22:33:44:02", "Headset"), device("00:11:22:33:44:04", null), second);

		// Bluetooth off: only the readers, no pairing entry
		Spinner picker = Reader.picker(openMenu(3));
		assertEquals(List.of("Reader: IVT-1001", "Reader: IVT-1002"), Reader.rows(picker));

		// Idling runs the selection callback, which stores the reader's address and sets the
		// reader type to Bluetooth.
		picker.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(second.getAddress(), SharedPreferencesHelper.getBluetoothReaderId(RuntimeEnvironment.getApplication()));
		assertEquals(ReaderType.BLUETOOTH, SharedPreferencesHelper.getReaderType(RuntimeEnvironment.getApplication(),
				((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper()));

		// the next start picks the stored reader again
		assertEquals(1, Reader.picker(openMenu(3)).getSelectedItemPosition());
	}

	@Test
	public void withBluetoothOnTheLastEntryPairsATappedIvtReader() {
		bluetooth.setEnabled(true);
		pair(device("00:11:22:33:44:01", "IVT-1001"));
		FenvavelMenu menu = openMenu(3);
		Spinner picker = Reader.picker(menu);
		// With Bluetooth on, "New Reader" is added as the last entry, and opening the menu starts
		// no other screen.
		assertEquals(List.of("Reader: IVT-1001", "New Reader"), Reader.rows(picker));
		assertNull(shadowOf(menu).getNextStartedActivity());

		// Choosing "New Reader" opens the pairing screen, and that screen starts discovery.
		picker.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		ActivityPairNewDevice pairing = opened(menu, ActivityPairNewDevice.class);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		BluetoothDevice found = device("00:11:22:33:55:01", "IVT-2001");
		BluetoothDevice refused = device("00:11:22:33:55:02", "IVT-2002");
		// Found is reported twice and Phone once, yet only two readers are listed: the duplicate
		// is shown once and Phone is left out.
		for (BluetoothDevice device : new BluetoothDevice[] { found, device("00:11:22:33:55:03", "Phone"), found, refused }) {
			broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		TextView status = pairing.findViewById(R.id.textViewStatus);
		assertEquals("Found 2 reader(s). Tap one to pair it.", status.getText().toString());
		assertEquals(2, pairing.getListAdapter().getCount());
		// Each list item is the reader's name and address on two lines.
		assertEquals("IVT-2001\n00:11:22:33:55:01", pairing.getListAdapter().getItem(0));

		// a reader that refuses the bond
		shadowOf(pairing.getListView()).performItemClick(1);
		// Refused was never given setCreatedBond(true), so bonding it fails and a toast reports
		// it.
		assertEquals("Could not pair with IVT-2002", ShadowToast.getTextOfLatestToast());

		shadowOf(found).setCreatedBond(true);
		shadowOf(pairing.getListView()).performItemClick(0);
		assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
		// Tapping a reader stops discovery and shows the pairing status.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals("Pairing with IVT-2001...", status.getText().toString());

		// The pairing screen finishes with RESULT_OK only when a bond-state broadcast reports
		// BOND_BONDED for the device.
		broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		assertEquals("Paired: IVT-2001", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(pairing).getResultCode());
		assertTrue(pairing.isFinishing());
	}

	@Test
	public void bluetoothDeniedForGoodLeavesThePickerWithoutReadersAndAsksNoMore() {
		pair(device("00:11:22:33:44:01", "IVT-1001"));
		// Built directly rather than through openMenu so that the permission request made at start
		// can be captured and answered.
		FenvavelMenu menu = Robolectric.buildActivity(FenvavelMenu.class).setup().get();
		PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();

		// both denied, and the system shows the request no more
		menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals(List.of(), Reader.rows(Reader.picker(menu)));
		// The same request object shows that no new permission request was made after the denial.
		assertSame(request, shadowOf(menu).getLastRequestedPermission());
	}

	/**
	 * The name may be null, which is how a device with no name is made.
	 */
	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void pair(BluetoothDevice... devices) {
		Set<BluetoothDevice> bonded = new LinkedHashSet<>(List.of(devices));
		bluetooth.setBondedDevices(bonded);
	}

	/**
	 * Broadcasts go through the application context, and idling runs the registered receivers
	 * before the caller checks the results.
	 */
	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
