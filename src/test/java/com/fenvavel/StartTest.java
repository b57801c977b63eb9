/*
 * Drives the start and agreement screens under Robolectric to check when the Begin button becomes
 * usable and where it leads. The first test clears the sign-in email system property, lets the
 * sign-in answer on the main looper, and checks that the failure leaves Begin disabled and stores
 * no app level. The second test stores an app level first, so Begin is enabled from setup. It then
 * checks that the agreement screen holds the user until its box is ticked, and that on a later
 * start it passes straight on to the home menu. Both tests read the same private preferences file
 * through prefs().
 */
package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.auth0.android.provider.WebAuthProvider;
import com.fenvavel.menu.FenvavelMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both Bluetooth permissions are granted before any activity is built, so every test
		// starts with them already held.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
	}

	@Test
	public void firstStartAsksSignInAndKeepsBeginDisabledWhenItFails() {
		// The property's old value is saved so the finally block can put it back for later tests;
		// clearing it means nobody is signed in.
		String email = System.getProperty(WebAuthProvider.EMAIL_PROPERTY);
		System.clearProperty(WebAuthProvider.EMAIL_PROPERTY);
		try {
			FenvavelAndroid activity = Robolectric.buildActivity(FenvavelAndroid.class).setup().get();
			ImageButton begin = activity.findViewById(R.id.buttonBegin);
			// Begin is checked right after setup(), before the main looper has run the sign-in.
			assertFalse(begin.isEnabled());

			// the sign-in answers on the main looper: nobody is signed in
			shadowOf(Looper.getMainLooper()).idle();
			// The failed sign-in is reported as a toast whose text starts with "Error: ".
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
			assertFalse(begin.isEnabled());
			// A failed sign-in must persist nothing: the app level key stays absent.
			assertFalse(prefs().contains(FenvavelAndroid.APP_LEVEL));
		} finally {
			// When the property was unset at the start, clearing it already left it that way, so
			// only a saved value is restored.
			if (email != null) {
				System.setProperty(WebAuthProvider.EMAIL_PROPERTY, email);
			}
		}
	}

	@Test
	public void beginOpensTheAgreementWhichGatesTheHomeMenu() {
		// commit() writes synchronously, so the start activity built in clickBegin already reads
		// level 3 and enables Begin.
		prefs().edit().putInt(FenvavelAndroid.APP_LEVEL, 3).commit();

		Intent agreementIntent = clickBegin();
		Activity agreement = Robolectric.buildActivity(AgreementActivity.class, agreementIntent).setup().get();

		// unchecked: the dialog tells why, the screen stays
		agreement.findViewById(R.id.agreeButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The title view's id comes from the SweetAlert library that draws the dialog.
		assertEquals("Agreement", ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
		assertNull(shadowOf(agreement).getNextStartedActivity());
		assertFalse(agreement.isFinishing());
		// The agreement is stored only once it is accepted with the box ticked.
		assertFalse(prefs().contains(FenvavelAndroid.AGREEMENT));

		// checked: on to the home menu
		((CheckBox) agreement.findViewById(R.id.agreeBox)).setChecked(true);
		agreement.findViewById(R.id.agreeButton).performClick();
		Intent menuIntent = shadowOf(agreement).getNextStartedActivity();
		assertEquals(FenvavelMenu.class.getName(), menuIntent.getComponent().getClassName());
		assertTrue(agreement.isFinishing());
		// Building the menu from the captured intent checks that it can start with it.
		Robolectric.buildActivity(FenvavelMenu.class, menuIntent).setup();

		// the next start: Begin, and the agreement passes straight on
		Activity again = Robolectric.buildActivity(AgreementActivity.class, clickBegin()).setup().get();
		assertEquals(FenvavelMenu.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	/**
	 * Builds a fresh start screen, asserts Begin is enabled, clicks it, and returns the started
	 * intent after checking it targets the agreement screen; callers build that screen from it.
	 */
	private Intent clickBegin() {
		FenvavelAndroid start = Robolectric.buildActivity(FenvavelAndroid.class).setup().get();
		ImageButton begin = start.findViewById(R.id.buttonBegin);
		assertTrue(begin.isEnabled());
		begin.performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(AgreementActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The same private file the app writes APP_LEVEL and AGREEMENT to, read straight from the
	 * application.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, Context.MODE_PRIVATE);
	}
}
