/*
 * Starts the local server, builds the launcher activity under Robolectric, lets it run for about
 * five seconds, then prints the visible texts of its window and of the dialog shown last, if that
 * dialog is still showing. The server is stopped in the finally block, so a failed launch still
 * frees its ports.
 */
package com.fenvavel.testing;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvavel.FenvavelAndroid;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (start.sh, not part of the test suite): with the stand-in backend running, opens the
 * launcher FenvavelAndroid under Robolectric as the signed-in user of fenvavel.auth.email and
 * prints what its screen and any dialog show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		try {
			Activity launcher = Robolectric.buildActivity(FenvavelAndroid.class).setup().get();
			// Each round sleeps 100 ms of real time so answers from the server process can arrive,
			// then runs the main looper's tasks due in the next 100 ms; 50 rounds make about five
			// seconds.
			for (int i = 0; i < 50; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			}
			System.out.println("== " + launcher.getClass().getSimpleName());
			print(launcher.getWindow().getDecorView(), "");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView(), "");
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the tree depth first, two spaces deeper per level; an invisible or gone view hides its
	 * whole subtree, while a view without text or content description still has its children
	 * printed.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (text != null && text.length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + text + (view.isEnabled() ? "" : " (disabled)"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
