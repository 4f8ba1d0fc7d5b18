package com.melrevio.BisimOnline;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melrevio.BisimOnline";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2zA.0";
    public static final int VERSION_CODE = 2;
}
