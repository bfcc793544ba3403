package com.welvara.hotspot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welvara.hotspot";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hyundai";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "1.4";
}
