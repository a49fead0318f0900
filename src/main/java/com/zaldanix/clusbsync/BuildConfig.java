package com.zaldanix.clusbsync;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.planplus.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "planplus";
  public static final int VERSION_CODE = 992;
  public static final String VERSION_NAME = "2.0.1";
}
