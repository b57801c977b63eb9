package com.fenvavel;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.fenvavel";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 137;
    public static final String VERSION_NAME = "7.7.3";
    public static final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
}
