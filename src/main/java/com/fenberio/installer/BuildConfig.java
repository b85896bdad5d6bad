package com.fenberio.installer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenberio.installer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20261021;
  public static final String VERSION_NAME = "20261021";
}
