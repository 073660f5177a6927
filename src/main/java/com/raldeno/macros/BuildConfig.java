package com.raldeno.macros;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raldeno.macros";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.67";
  public static final int VERSION_CODE = 102;
}
