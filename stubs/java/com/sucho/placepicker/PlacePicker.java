/*
 * Stand-in for the place picker library com.sucho.placepicker (not served): builds the Intent
 * that opens the stand-in's PlacePickerActivity. Only the start position and whether to show the
 * coordinates matter there; the map settings are taken and have no effect (there is no map).
 */
package com.sucho.placepicker;

import android.app.Activity;
import android.content.Intent;

public class PlacePicker {

    public static class IntentBuilder {
        private boolean mHasStart;
        private double mLatitude;
        private double mLongitude;
        private boolean mShowLatLong = true;

        public IntentBuilder setLatLong(double latitude, double longitude) {
            mHasStart = true;
            mLatitude = latitude;
            mLongitude = longitude;
            return this;
        }

        public IntentBuilder showLatLong(boolean show) {
            mShowLatLong = show;
            return this;
        }

        public IntentBuilder setMarkerImageImageColor(int color) {
            return this;
        }

        public IntentBuilder setMapType(MapType mapType) {
            return this;
        }

        public IntentBuilder setPlaceSearchBar(boolean enabled, String apiKey) {
            return this;
        }

        public IntentBuilder disableMarkerAnimation(boolean disable) {
            return this;
        }

        public Intent build(Activity activity) {
            Intent intent = new Intent(activity, PlacePickerActivity.class);
            if (mHasStart) {
                intent.putExtra(PlacePickerActivity.EXTRA_LATITUDE, mLatitude);
                intent.putExtra(PlacePickerActivity.EXTRA_LONGITUDE, mLongitude);
            }
            intent.putExtra(PlacePickerActivity.EXTRA_SHOW_LAT_LONG, mShowLatLong);
            return intent;
        }
    }
}
