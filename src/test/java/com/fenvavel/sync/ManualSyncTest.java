package com.fenvavel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.auth0.android.provider.WebAuthProvider;
import com.fenvavel.FenvavelAndroid;
import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.dbo.DataBaseHelper;
import com.fenvavel.dbo.IVTag;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.testing.AppProcess;
import com.fenvavel.testing.Background;
import com.fenvavel.testing.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest {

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
		System.clearProperty(WebAuthProvider.EMAIL_PROPERTY);
	}

	@Test
	public void probe() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		System.setProperty(WebAuthProvider.EMAIL_PROPERTY, "level3@example.com");
		app.getSharedPreferences(FenvavelAndroid.PREFERENCE_FILE, 0).edit().putInt(FenvavelAndroid.APP_LEVEL, 3).commit();
		long now = System.currentTimeMillis();
		StubServer.call("PUT", "https://rds-api.example/tags-put?accountId=1003",
				"[{\"cloudUUID\":\"server-tag\",\"name\":\"Server Tag\",\"rfid\":\"AAAA00000000000000000001\",\"syncTimestamp\":" + now + "}]");
		DataBaseHelper db = ((GlobalState) app).getDbHelper();
		db.tagsd.insertTag(new IVTag(-1, "BBBB00000000000000000002", "Local Tag", "local-tag", now));

		FenvavelMenu menu = Robolectric.buildActivity(FenvavelMenu.class).setup().get();
		menu.findViewById(R.id.syncButton).performClick();
		Background.waitUntil("the sync", () -> title(ShadowDialog.getLatestDialog()).startsWith("Sync "));
		System.out.println("TITLE " + title(ShadowDialog.getLatestDialog()));
		System.out.println(server.readLog());
		assertNotNull(db.tagsd.queryForTagByUUID("server-tag"));
		System.out.println(StubServer.call("GET", "https://rds-api.example/tags?accountId=1003&syncTimestamp=0&rowOffset=0", null));
		Thread.sleep(5000); shadowOf(android.os.Looper.getMainLooper()).idle(); System.out.println("END");
	}

	private static String title(Dialog dialog) {
		if (dialog == null) {
			return "";
		}
		TextView title = dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
		return title == null ? "" : title.getText().toString();
	}
}
