package com.ixdalio;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ixdalio.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "0.7.1-debug";

    // Backend base URL and the AdMob banner ad unit.
    public static final String API_BASE = "https://backend.example";
    public static final String BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
}
