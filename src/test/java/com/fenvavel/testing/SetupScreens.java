package com.fenvavel.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvavel.ActivitySettings;
import com.fenvavel.FenvavelAndroid;
import com.fenvavel.R;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.menu.Setup;
import com.fenvavel.objects.SetupMenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The steps a person takes to reach the setup screens (home menu, Setup, password, a menu item)
 * and the settings.
 */
public final class SetupScreens {

	private SetupScreens() {
	}

	/** The home menu of an account of the given app level, Bluetooth permissions granted. */
	public static FenvavelMenu openMenu(int level) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		app.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
				.putInt(FenvavelAndroid.APP_LEVEL, level).commit();
		return Robolectric.buildActivity(FenvavelMenu.class).setup().get();
	}

	/** Home menu, Setup, the password the code holds: the setup menu. */
	public static Setup openSetup(int level) {
		FenvavelMenu menu = openMenu(level);
		menu.findViewById(R.id.setupButton).performClick();
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.password_field)).setText("8230");
		password.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return opened(menu, Setup.class);
	}

	/** Taps the setup menu's item of that title and opens the screen it starts. */
	public static <T extends Activity> T pick(Setup setup, String title, Class<T> screen) {
		tap(setup, title);
		return opened(setup, screen);
	}

	/** Taps the setup menu's item of that title. */
	public static void tap(Setup setup, String title) {
		ExpandableListView list = setup.findViewById(R.id.expandableListViewSetup);
		for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
			for (int child = 0; child < list.getExpandableListAdapter().getChildrenCount(group); child++) {
				SetupMenuItem item = (SetupMenuItem) list.getExpandableListAdapter().getChild(group, child);
				if (item.menuItemTitle.equals(title)) {
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
					list.performItemClick(list.getAdapter().getView(flat, null, list), flat, child);
					return;
				}
			}
		}
		throw new AssertionError("no setup item " + title);
	}

	/** The screen started last from the given one is that screen; it is opened. */
	public static <T extends Activity> T opened(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Home menu, Settings: the settings screen. */
	public static ActivitySettings openSettings(FenvavelMenu menu) {
		menu.findViewById(R.id.buttonPreferences).performClick();
		return opened(menu, ActivitySettings.class);
	}

	/** Taps the text setting of that key, types the value into its dialog and presses OK; returns that dialog. */
	@SuppressWarnings("deprecation")
	public static AlertDialog enterSetting(ActivitySettings settings, String key, String value) {
		ListView rows = settings.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) rows.getAdapter().getItem(i)).getKey())) {
				shadowOf(rows).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				((EditTextPreference) rows.getAdapter().getItem(i)).getEditText().setText(value);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return dialog;
			}
		}
		throw new AssertionError("no setting " + key);
	}

	/** From the home menu, Settings: the account's e-mail and password entered, then back to the home menu. */
	public static void enterAccount(ActivityController<FenvavelMenu> home, String email, String password) {
		home.pause();
		ActivitySettings settings = openSettings(home.get());
		enterSetting(settings, "emailAccount", email);
		enterSetting(settings, "password", password);
		home.resume();
	}

	/** Types the text into the name field of the dialog shown last and presses its confirm button. */
	public static void enterName(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.name)).setText(text);
		press(cn.pedant.SweetAlert.R.id.confirm_button);
	}

	/** Presses the button of that id in the dialog shown last. */
	public static void press(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the view of that id in the dialog shown last. */
	public static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}
}
