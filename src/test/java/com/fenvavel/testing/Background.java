package com.fenvavel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Work the app hands to other threads (AsyncTask, its own threads, WorkManager) posts its results
 * to the main looper; under Robolectric's paused looper these only run when the test idles it.
 */
public class Background {

	/** Idles the main looper until the condition holds; fails after 60 s. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AssertionError(e);
			}
		}
	}
}
