/*
 * For app levels 1 to 5, builds the home menu and checks which screen each button opens.
 * SCREENS_BY_LEVEL holds the Jobs and Reports targets, row level minus one: levels 1 and 3 share a
 * row, 2 and 4 share one, and 5 differs from 2 and 4 only in Jobs. Setup first asks for a password
 * in a dialog. The accepted one opens Setup, while a wrong one shows a new dialog with an error
 * and starts nothing. opens() checks the next started intent's target and also builds that
 * activity from it, so each target must be able to start with the intent it is given.
 */
package com.fenvavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvavel.ActivityLocationJobSelection;
import com.fenvavel.ActivitySettings;
import com.fenvavel.FenvavelAndroid;
import com.fenvavel.JobSelection;
import com.fenvavel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

	// app level -> the screens Jobs and Reports open
	private static final Class<?>[][] SCREENS_BY_LEVEL = {
			{ JobPickupFixedJobList.class, JobViewFixedJobList.class },
			{ JobSelection.class, JobViewMenu.class },
			{ JobPickupFixedJobList.class, JobViewFixedJobList.class },
			{ JobSelection.class, JobViewMenu.class },
			{ ActivityLocationJobSelection.class, JobViewMenu.class },
	};

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both Bluetooth permissions are granted before any menu is built.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
	}

	@Test
	public void eachLevelOpensItsJobsReportsSetupAndSettings() {
		for (int level = 1; level <= 5; level++) {
			FenvavelMenu menu = openMenu(level);

			menu.findViewById(R.id.jobsButton).performClick();
			opens(menu, SCREENS_BY_LEVEL[level - 1][0]);

			menu.findViewById(R.id.reportsButton).performClick();
			opens(menu, SCREENS_BY_LEVEL[level - 1][1]);

			menu.findViewById(R.id.setupButton).performClick();
			// "8230" is the password this test expects Setup to accept.
			confirmPassword("8230");
			opens(menu, Setup.class);

			menu.findViewById(R.id.buttonPreferences).performClick();
			opens(menu, ActivitySettings.class);
		}
	}

	@Test
	public void wrongSetupPasswordAsksAgainAndOpensNothing() {
		FenvavelMenu menu = openMenu(3);

		menu.findViewById(R.id.setupButton).performClick();
		// "1234" is expected to be refused.
		Dialog first = confirmPassword("1234");

		Dialog again = ShadowDialog.getLatestDialog();
		// The error comes in a second dialog, not as text in the first, so the latest dialog must
		// be a different object.
		assertNotSame(first, again);
		assertTrue(again.isShowing());
		assertEquals("ERROR: Invalid password", ((TextView) again.findViewById(R.id.message)).getText().toString());
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	private FenvavelMenu openMenu(int level) {
		// commit() writes synchronously, so the menu built next reads this level.
		app.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
				.putInt(FenvavelAndroid.APP_LEVEL, level).commit();
		return Robolectric.buildActivity(FenvavelMenu.class).setup().get();
	}

	/** Types the password into the dialog Setup showed and presses its confirm button. */
	private Dialog confirmPassword(String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.password_field)).setText(password);
		dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// Idling runs the work the confirm button posts, so the next dialog or activity exists
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** The screen started last is cls, and it opens. */
	private void opens(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// asSubclass throws ClassCastException when cls is not an Activity; setup() then runs the
		// target's create, start and resume.
		Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
	}
}
