package net.bravidex.darksky;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.bravidex.darksky";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 145;
  public static final String VERSION_NAME = "1.8.5";
  public static final String GIT_BRANCH = "develop";
  public static final String GIT_SHA = "06c6cff9d";
  public static final boolean TEST_BUILD = false;
}
