package com.tutk.IOTC;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tutk.IOTC";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "vKalay";
    public static final int VERSION_CODE = 2019010401;
    public static final String VERSION_NAME = "2.4.7";
}
