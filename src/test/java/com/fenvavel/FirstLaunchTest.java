/*
 * Runs the start screen against a stub server, with the sign-in email set as a system property:
 * once for an account the server knows and once for one it doesn't. setUp grants Bluetooth
 * permissions and starts the server; tearDown stops it and clears the property, so no test
 * inherits another's account. The account lookup finishes in the background, so each test polls
 * through Background.waitUntil before checking the stored level, account type group and tag types.
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.auth0.android.provider.WebAuthProvider;
import com.fenvavel.sync.LoginHelper;
import com.fenvavel.testing.Background;
import com.fenvavel.testing.StubServer;
import com.fenvavel.util.SharedPreferencesHelper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the first launch signs in, looks the account up on the server and fetches its tag types. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	private Application app;
	private StubServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty(WebAuthProvider.EMAIL_PROPERTY);
	}

	@Test
	public void knownUserGetsLevelTypesAndBeginThenLogsOut() {
		System.setProperty(WebAuthProvider.EMAIL_PROPERTY, "level4@example.com");
		FenvavelAndroid start = Robolectric.buildActivity(FenvavelAndroid.class).setup().get();
		ImageButton begin = start.findViewById(R.id.buttonBegin);
		// Begin starts disabled, and the wait below polls until the finished lookup enables it.
		assertFalse(begin.isEnabled());

		Background.waitUntil("the account lookup", begin::isEnabled);
		// The known account leaves level 4 in preferences and three tag types in the database.
		assertEquals(4, prefs().getInt(FenvavelAndroid.APP_LEVEL, 0));
		assertEquals("AV", SharedPreferencesHelper.getAccountTypeGroup(app));
		assertEquals(Arrays.asList("Projector", "Speaker", "Tripod Head"),
				((GlobalState) app).getDbHelper().dataSourceTagType.queryForAllTagTypes());
		assertEquals("Login Successful",
				((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());

		assertTrue(LoginHelper.isLoggedIn(start));
		// The update account menu item logs out once the main looper has run its queued work.
		shadowOf(start).clickMenuItem(R.id.updateAccount);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LoginHelper.isLoggedIn(start));
	}

	@Test
	public void userUnknownToTheServerFailsAndBeginStaysDisabled() {
		System.setProperty(WebAuthProvider.EMAIL_PROPERTY, "nobody@example.com");
		FenvavelAndroid start = Robolectric.buildActivity(FenvavelAndroid.class).setup().get();

		Background.waitUntil("the failed lookup", () -> "Login Failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(((ImageButton) start.findViewById(R.id.buttonBegin)).isEnabled());
		// A failed lookup stores no level at all, so the key's presence is checked rather than a
		// default value.
		assertFalse(prefs().contains(FenvavelAndroid.APP_LEVEL));
		assertTrue(((GlobalState) app).getDbHelper().dataSourceTagType.queryForAllTagTypes().isEmpty());
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, Context.MODE_PRIVATE);
	}
}
