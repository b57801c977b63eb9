package com.fenvavel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.fenvavel.FenvavelAndroid;
import com.fenvavel.GlobalState;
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

@RunWith(RobolectricTestRunner.class)
public class PushSyncTest {

	@Rule
	public final AppProcess process = new AppProcess();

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
	}

	@Test
	public void probe() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		long lastSync = System.currentTimeMillis() - 60000;
		app.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, 0).edit().putInt(FenvavelAndroid.APP_LEVEL, 3)
				.putString(FenvavelAndroid.EMAILACCOUNT, "level3@example.com").putString(FenvavelAndroid.ENTERPRISE_PASSWORD, "level3pass")
				.putLong(FenvavelAndroid.LASTSYNC, lastSync).commit();
		StubServer.call("PUT", "https://rds-api.example/tags-put?accountId=1003",
				"[{\"cloudUUID\":\"server-tag\",\"name\":\"Server Tag\",\"rfid\":\"AAAA00000000000000000001\",\"syncTimestamp\":" + (lastSync + 1) + "}]");
		Robolectric.buildActivity(FenvavelMenu.class).setup();

		SyncMessagesService service = Robolectric.buildService(SyncMessagesService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("1003@fcm.googleapis.com").addData("notification_type", "sync")
				.addData("sync_data_timestamp", String.valueOf(lastSync + 1000)).build());
		WorkManager workManager = WorkManager.getInstance(app);
		Background.waitUntil("the worker", () -> {
			try {
				List<WorkInfo> infos = workManager.getWorkInfosByTag(SyncWorker.class.getName()).get();
				System.out.println("INFOS " + infos);
				return !infos.isEmpty() && infos.get(0).getState().isFinished();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		System.out.println(server.readLog());
		assertNotNull(((GlobalState) app).getDbHelper().tagsd.queryForTagByUUID("server-tag"));
	}
}
