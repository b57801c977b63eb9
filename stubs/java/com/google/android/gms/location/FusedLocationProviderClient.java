/*
 * Stand-in for Google Play services' FusedLocationProviderClient (play-services-location, which
 * needs Google Play services on the device). getLastLocation answers a real play-services-tasks
 * Task from android.location.LocationManager's last known location: GPS first, then network.
 * The task succeeds with null when neither has a fix, and fails with a SecurityException when
 * the app may not read either provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context;
    }

    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<Location>();
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        SecurityException denied = null;
        boolean readable = false;
        if (locationManager != null) {
            for (String provider : PROVIDERS) {
                try {
                    location = locationManager.getLastKnownLocation(provider);
                    readable = true;
                } catch (SecurityException e) {
                    denied = e;
                }
                if (location != null) {
                    break;
                }
            }
        }
        if (!readable && denied != null) {
            source.setException(denied);
        } else {
            source.setResult(location);
        }
        return source.getTask();
    }
}
