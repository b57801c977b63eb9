/*
 * Stand-in for Google Play services' fused location (play-services-location, which needs Google
 * Play services on the device): hands out the FusedLocationProviderClient stand-in.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
