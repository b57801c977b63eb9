/*
 * Opens the home menu and its Settings screen before each test, then taps settings rows and enters
 * preference values through the SetupScreens helpers. Results are read from the app's preference
 * file, preference summaries, the latest dialog, started intents, and the backup file on external
 * storage. Storage permission and mount state are changed in the test that needs them.
 */
package com.fenvavel;

import static com.fenvavel.testing.SetupScreens.enterSetting;
import static com.fenvavel.testing.SetupScreens.openMenu;
import static com.fenvavel.testing.SetupScreens.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTEmployee;
import com.fenvavel.dbo.IVTag;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The home menu's Settings: database backup and share, employee login, account e-mail and password. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {

	/**
	 * List position of the backup row on the settings screen.
	 */
	private static final int BACKUP = 0;

	private GlobalState gs;
	private DataBaseHelper db;
	private ActivitySettings settings;

	@Before
	public void setUp() {
		gs = (GlobalState) RuntimeEnvironment.getApplication();
		db = gs.getDbHelper();
		// A fresh settings screen is opened before each test, so intents and dialogs from one test
		// do not carry over.
		settings = openSettings(openMenu(3));
	}

	@Test
	public void backupIsWrittenAndOfferedToShareOnceStorageMayBeWritten() throws Exception {
		// One tag is stored so the backup copy can be checked for it.
		db.tagsd.insertTag(new IVTag(-1, "E20000172211010218905459", "Ladder 7", "tag-uuid-1", 1000L));

		// without the storage permission the tap only asks for it
		tapRow(BACKUP);
		// Without permission, the only started intent is the permission request; the null that
		// follows shows no share intent was started.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(settings).getNextStartedActivity().getAction());
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "invisitagbackup.ivta").exists());

		// With permission granted and storage mounted, the same tap writes the backup and starts
		// the share chooser.
		shadowOf(gs).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tapRow(BACKUP);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/vnd.com.fenvavel.db", send.getType());
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", shared.getScheme());
		assertEquals("com.fenvavel.my.package.name.provider", shared.getAuthority());

		// The content URI's path maps to the backup file in the external storage directory.
		assertEquals("/external_files/invisitagbackup.ivta", shared.getPath());

		// the shared file is a copy of the database, tag and all
		File copy = new File(Environment.getExternalStorageDirectory(), "invisitagbackup.ivta");
		// The copy is opened read-only as an SQLite database, and its TAG table must hold the tag
		// inserted above.
		SQLiteDatabase backup = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor tags = backup.rawQuery("SELECT TAG_NAME FROM TAG", null);
		assertTrue(tags.moveToFirst());
		assertEquals("Ladder 7", tags.getString(0));
		tags.close();
		backup.close();
	}

	@Test
	public void employeeIdThatExistsBecomesTheActiveEmployee() {
		// E17 has barcode "0" and E18 has barcode "1", so only the second login shows the unlock
		// dialog.
		employee("E17", "Pat Lee", "emp-uuid-17", "0");
		employee("E18", "Sam Roe", "emp-uuid-18", "1");

		// The entered ID is not kept under its own key. It only selects the employee, whose UUID
		// and name are stored and shown, and no new dialog replaces the one returned.
		AlertDialog shown = enterSetting(settings, "pref_key_employee", "E17");
		assertEquals("emp-uuid-17", prefs().getString("employeeUUID", ""));
		assertEquals("Active Employee: Pat Lee", settings.findPreference("pref_key_employee").getSummary().toString());
		assertFalse(prefs().contains("pref_key_employee"));
		assertSame(shown, ShadowDialog.getLatestDialog());

		// barcode enabled: the unlock dialog
		enterSetting(settings, "pref_key_employee", "E18");
		assertEquals("emp-uuid-18", prefs().getString("employeeUUID", ""));
		assertEquals("Barcode Unlocked!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		// unknown: the failure dialog, the active employee stays
		enterSetting(settings, "pref_key_employee", "E99");
		// An unknown ID leaves the previous employee active.
		assertEquals("emp-uuid-18", prefs().getString("employeeUUID", ""));
		assertEquals("Employee Login Failed!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void accountEmailIsStoredAndShownAndThePasswordStoredUnshown() {
		// The e-mail is shown as the summary, while the password is stored but its summary stays
		// null.
		enterSetting(settings, "emailAccount", "office3@example.com");
		enterSetting(settings, "password", "office3pass");

		assertEquals("office3@example.com", prefs().getString("emailAccount", ""));
		assertEquals("office3@example.com", settings.findPreference("emailAccount").getSummary().toString());
		assertEquals("office3pass", prefs().getString("password", ""));
		assertNull(settings.findPreference("password").getSummary());
	}

	/**
	 * Clicks the list row at the position, then idles the main looper so posted work such as
	 * dialogs and intents runs.
	 */
	private void tapRow(int position) {
		shadowOf(settings.getListView()).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stores an employee; barcode is the string flag deciding whether login also unlocks the
	 * barcode.
	 */
	private void employee(String id, String name, String uuid, String barcode) {
		IVTEmployee employee = new IVTEmployee();
		employee.companyID = id;
		employee.employeeName = name;
		employee.cloudUUID = uuid;
		employee.barCodeEnabled = barcode;
		db.esd.insertEmployee(employee);
	}

	/**
	 * The same preference file the app reads, opened in private mode.
	 */
	private SharedPreferences prefs() {
		return gs.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, Context.MODE_PRIVATE);
	}
}
