package com.galvera.yonggambeautymng;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.galvera.yonggambeautymng";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
    public static final int VERSION_CODE = 123;
    public static final String VERSION_NAME = "4.0.9";
}
