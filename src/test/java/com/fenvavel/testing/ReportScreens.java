package com.fenvavel.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/**
 * Steps the report tests share: tap an action bar item as a person would (a disabled one does
 * nothing), read the file a screen offers to share, tap a row of an expandable list.
 */
public final class ReportScreens {

	private ReportScreens() {
	}

	/** The action bar item, once the screen has built its menu. */
	public static MenuItem menuItem(Activity activity, int id) {
		Menu menu = actionBarMenu(activity);
		assertNotNull("no action bar menu", menu);
		return menu.findItem(id);
	}

	/** Taps the action bar item; returns whether it did anything (a disabled item does not). */
	public static boolean tapMenu(Activity activity, int id) {
		boolean done = actionBarMenu(activity).performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return done;
	}

	/** The menu the action bar shows (the screens build it without Activity's own, so the shadow misses it). */
	private static Menu actionBarMenu(Activity activity) {
		// the action bar builds the menu on the next frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ActionMenuView view = find(activity.getWindow().getDecorView());
		return view == null ? null : view.getMenu();
	}

	private static ActionMenuView find(View view) {
		if (view instanceof ActionMenuView) {
			return (ActionMenuView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The text of a file offered to share: the file provider resolves the content URI to a file of
	 * that name and size, found in folder.
	 */
	public static String sharedFile(Uri uri, File folder) throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue("the provider does not know " + uri, cursor.moveToFirst());
			File file = new File(folder, cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals(file.length(), cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
	}
}
