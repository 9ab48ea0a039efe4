package com.ixvidex.rider.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvidex.rider.samplefleet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "samplefleet";
  public static final int VERSION_CODE = 3750;
  public static final String VERSION_NAME = "3.7.5";
}
