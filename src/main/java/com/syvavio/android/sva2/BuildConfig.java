package com.syvavio.android.sva2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.assmann.sva201";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "a02";
  public static final int VERSION_CODE = 1060;
  public static final String VERSION_NAME = "2.0.0.180";
}
