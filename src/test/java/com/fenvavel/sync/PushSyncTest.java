/*
 * Checks when a sync push message starts the background sync worker. setUp stores a last-sync time
 * one minute back, and deliver hands the message service a timestamp relative to it. syncWork
 * reads the WorkManager entries tagged with the SyncWorker class name. One test runs the worker
 * with the home menu in front and checks data both ways on the StubServer; the other checks that
 * an old timestamp does nothing and that, with no screen in front, the sync stays pending until
 * the menu or the launcher resumes.
 */
package com.fenvavel.sync;

import static com.fenvavel.testing.SetupScreens.enterAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.fenvavel.FenvavelAndroid;
import com.fenvavel.GlobalState;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.testing.AppProcess;
import com.fenvavel.testing.Background;
import com.fenvavel.testing.StubServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 31: a push message of the account's sync starts the background sync. */
@RunWith(RobolectricTestRunner.class)
public class PushSyncTest {

	/**
	 * Creates the manifest's content providers, WorkManager's among them, before each test, so
	 * WorkManager.getInstance in syncWork has an instance to return.
	 */
	@Rule
	public final AppProcess process = new AppProcess();

	private Application app;
	private GlobalState state;
	private StubServer server;
	/**
	 * The stored last-sync time; every delivered timestamp is this value or one to two seconds
	 * past it.
	 */
	private long lastSync;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		state = (GlobalState) app;
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		server = StubServer.start();
		lastSync = System.currentTimeMillis() - 60000;
		// commit writes synchronously, so the level and last-sync time are stored before any
		// screen or the message service reads them.
		app.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, 0).edit().putInt(FenvavelAndroid.APP_LEVEL, 3)
				.putLong(FenvavelAndroid.LASTSYNC, lastSync).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void newerSyncMessageWhileTheHomeMenuIsInFrontRunsTheSyncWorker() throws Exception {
		// This server tag's syncTimestamp is one second past the stored last sync, and the sync is
		// expected to bring it down (checked by queryForTagByUUID below).
		StubServer.call("PUT", "https://rds-api.example/tags-put?accountId=1003", "[{\"cloudUUID\":\"office-tag\",\"name\":\"Ladder\","
				+ "\"rfid\":\"E200 0000 0000 0000 0000 0001\",\"syncTimestamp\":" + (lastSync + 1000) + "}]");
		// A local tag two seconds past the last sync, which the sync is expected to send up
		// (checked by the final server GET).
		state.getDbHelper().tagsd.insertTag(new IVTag(-1, "E200 0000 0000 0000 0000 0002", "Drill", "device-tag", lastSync + 2000));
		enterAccount(Robolectric.buildActivity(FenvavelMenu.class).setup(), "level3@example.com", "level3pass");

		deliver(lastSync + 1000);

		// isFinished is true for failed and cancelled work too, so the next line checks that the
		// run actually succeeded.
		Background.waitUntil("the sync worker", () -> syncWork().size() == 1 && syncWork().get(0).getState().isFinished());
		assertEquals(WorkInfo.State.SUCCEEDED, syncWork().get(0).getState());
		assertTrue(server.readLog().contains("GET /accountManager -> 200"));
		assertNotNull(state.getDbHelper().tagsd.queryForTagByUUID("office-tag"));
		// syncTimestamp=0 and rowOffset=0 ask the server for the account's tags from the start.
		assertTrue(StubServer.call("GET", "https://rds-api.example/tags?accountId=1003&syncTimestamp=0&rowOffset=0", null).contains("device-tag"));
	}

	@Test
	public void olderMessageDoesNothingAndNoScreenInFrontLeavesTheSyncPendingUntilTheMenuOrLauncherResumes() throws Exception {
		ActivityController<FenvavelMenu> menu = Robolectric.buildActivity(FenvavelMenu.class).setup();
		enterAccount(menu, "level3@example.com", "level3pass");
		// A timestamp equal to the stored last sync queues no work and marks nothing pending.
		deliver(lastSync);
		assertTrue(syncWork().isEmpty());
		assertFalse(state.isSyncPending());

		menu.pause();
		deliver(lastSync + 1000);
		assertTrue(syncWork().isEmpty());
		assertTrue(state.isSyncPending());

		// Resuming clears the pending flag and queues the worker.
		menu.resume();
		assertFalse(state.isSyncPending());
		Background.waitUntil("the pending sync", () -> syncWork().size() == 1 && syncWork().get(0).getState().isFinished());
		assertEquals(WorkInfo.State.SUCCEEDED, syncWork().get(0).getState());

		menu.pause();
		deliver(lastSync + 1000);
		Robolectric.buildActivity(FenvavelAndroid.class).setup();
		assertFalse(state.isSyncPending());
		// The size is 2 because the finished first run is still listed under the same tag.
		Background.waitUntil("the pending sync", () -> syncWork().size() == 2 && syncWork().stream().allMatch(w -> w.getState().isFinished()));
		assertTrue(syncWork().stream().allMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED));
	}

	/** Hands the service a data message as FCM would. */
	private void deliver(long syncDataTimestamp) {
		SyncMessagesService service = Robolectric.buildService(SyncMessagesService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("1003@fcm.googleapis.com").addData("notification_type", "sync")
				.addData("sync_data_timestamp", String.valueOf(syncDataTimestamp)).build());
	}

	private List<WorkInfo> syncWork() {
		try {
			// get() blocks on the ListenableFuture; its checked exceptions are rethrown as
			// AssertionError so the waitUntil lambdas can call this.
			return WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker.class.getName()).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
