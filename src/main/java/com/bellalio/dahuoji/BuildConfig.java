package com.bellalio.dahuoji;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 151216;
  public static final String VERSION_NAME = "1.3.5";
  // Fields from default config.
  public static final String APPLICATION_ID = "com.bellalio.dahuoji";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tencent";
  public static final boolean LOG_DEBUG = false;
}
