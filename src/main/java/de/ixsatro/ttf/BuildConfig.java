package de.ixsatro.ttf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.ixsatro.ttf";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.10";
  public static final int VERSION_CODE = 372;
  public static final int MIN_SDK_VERSION = 26;
  public static final boolean HAS_LANGUAGE_BETA = false;
}
