package com.vt77.questbattle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.vt77.questbattle";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000003;
  public static final String VERSION_NAME = "1.0.3";
}
