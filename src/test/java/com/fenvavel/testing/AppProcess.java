package com.fenvavel.testing;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android creates the content providers that the manifest declares when it starts the app's
 * process (WorkManager's androidx.startup InitializationProvider, FirebaseInitProvider, the file
 * provider); Robolectric does not. This rule does that before a test, highest initOrder first as
 * Android does. After the test it forgets the process-wide instances they made (FirebaseApp,
 * WorkManager, androidx.startup, the file provider's roots), as the end of the process would,
 * since Robolectric keeps static state from test to test while each test has an application of
 * its own.
 */
public class AppProcess extends ExternalResource {

	@Override
	protected void before() throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		ProviderInfo[] providers = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
		Arrays.sort(providers, Comparator.comparingInt((ProviderInfo provider) -> provider.initOrder).reversed());
		for (ProviderInfo provider : providers) {
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
		}
	}

	@Override
	protected void after() {
		FirebaseApp.clearInstancesForTest();
		forget(AppInitializer.class, "sInstance");
		forget(WorkManagerImpl.class, "sDefaultInstance");
		forget(WorkManagerImpl.class, "sDelegatedInstance");
		// the file provider's roots, which name this test's folders
		try {
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void forget(Class<?> type, String staticField) {
		try {
			Field field = type.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
