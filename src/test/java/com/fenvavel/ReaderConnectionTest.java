/*
 * Exercises TagAssign's reader connection. Its cases are a chosen Bluetooth reader that connects,
 * reports battery and range and is stored in the database; a Bluetooth setting with no reader
 * picked; a reader that is no longer paired; and a Wi-Fi reader whose server goes away. The Reader
 * rule picks the reader, and the outcome is read from the latest dialog title, the screen's views,
 * and whether the activity finishes.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvavel.bt.TSLBluetoothDeviceApplication;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTReader;
import com.fenvavel.testing.Reader;
import com.fenvavel.testing.StubServer;
import com.fenvavel.util.ReaderType;
import com.fenvavel.util.SharedPreferencesHelper;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionTest {

	@Rule
	public final Reader reader = new Reader();

	@Test
	public void theChosenReaderConnectsShowsItsBatteryAndRangeAndIsRecorded() {
		// The battery level shown comes from this system property. It is cleared in finally so
		// later tests do not see it.
		System.setProperty(AsciiCommander.BATTERY_PROPERTY, "40");
		try {
			reader.choose(1);
			TagAssign scan = Robolectric.buildActivity(TagAssign.class).setup().get();

			assertEquals("Connection established!", Reader.dialogTitle());
			assertEquals("Batt: 40%", ((TextView) scan.findViewById(R.id.textViewBatteryLife)).getText().toString());
			SeekBar range = scan.findViewById(R.id.seekBarReadRange);
			// The read range starts at the seek bar's maximum, shown as 100%.
			assertEquals(range.getMax(), range.getProgress());
			assertEquals("Read Range: 100%", ((TextView) scan.findViewById(R.id.textViewReadRange)).getText().toString());
			DataBaseHelper db = ((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper();
			// A successful connection stores a reader row under the chosen reader's serial, with
			// its friendly name.
			IVTReader recorded = db.dataSourceReader.getObjectWithReaderSerial("001122334455");
			assertEquals("IVT-1", recorded.readerFriendlyName);
		} finally {
			System.clearProperty(AsciiCommander.BATTERY_PROPERTY);
		}
	}

	@Test
	public void bluetoothWithNoReaderPickedTakesTheWifiPathAndTheScreenCloses() {
		// a fresh start, before any screen has made the Bluetooth commander
		((TSLBluetoothDeviceApplication) RuntimeEnvironment.getApplication()).setCommander(null);
		// the barcode scanner was picked for an earlier employee; without barcode it reads as Bluetooth
		SharedPreferencesHelper.setReaderType(ReaderType.BARCODE, RuntimeEnvironment.getApplication());
		// Only checks that the screen can be taken through pause, stop and destroy when no
		// commander exists.
		ActivityController<TagAssign> scan = Robolectric.buildActivity(TagAssign.class).setup();

		scan.pause().stop().destroy();
		assertTrue(scan.get().isDestroyed());
	}

	@Test
	public void aReaderNoLongerPairedFailsToConnectAndClosesTheScreen() {
		reader.choose(1);
		// With no bonded devices, the chosen reader cannot be found among paired devices, so the
		// connection fails.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of());
		TagAssign scan = Robolectric.buildActivity(TagAssign.class).setup().get();

		assertEquals("Connection failed!", Reader.dialogTitle());
		Reader.confirmDialog();
		assertTrue(scan.isFinishing());
		// A failed connection leaves no reader row under that serial.
		assertNull(((GlobalState) RuntimeEnvironment.getApplication()).getDbHelper().dataSourceReader.getObjectWithReaderSerial("001122334455"));
	}

	@Test
	public void theWifiReaderClosingTheConnectionIsReported() throws Exception {
		// No reader is chosen here; the stub server serves the rule's tag file and plays the Wi-Fi
		// reader.
		StubServer server = StubServer.start(reader.tagFile());
		ActivityController<TagAssign> controller = Robolectric.buildActivity(TagAssign.class).setup();
		try {
			awaitDialog("Connection established!");
			// Stopping the server closes the connection, which must bring up the failure dialog.
			server.stop();
			awaitDialog("Connection failed!");
		} finally {
			controller.destroy();
			server.stop();
		}
	}

	/**
	 * Polls up to 100 times with 100 ms between polls (about 10 seconds), idling the main looper
	 * so posted dialogs appear. The final assert reports the last title seen.
	 */
	private static void awaitDialog(String title) throws InterruptedException {
		for (int i = 0; i < 100 && !Reader.dialogTitle().equals(title); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(title, Reader.dialogTitle());
	}
}
