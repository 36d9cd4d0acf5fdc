package com.tutk.kalay;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tutk.yunjia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Kalay_YunJia";
  public static final int VERSION_CODE = 2019010401;
  public static final String VERSION_NAME = "1.0.5";
  public static final boolean LOG_DEBUG = false;
}
