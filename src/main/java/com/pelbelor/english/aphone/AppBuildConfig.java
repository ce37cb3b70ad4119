/*
 * Compile-time constants for this build: a release, non-debug build with its application id,
 * flavor, channel, version code and name, and a feature switch turned on.
 */
package com.pelbelor.english.aphone;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelbelor.gjyy.aphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ganjiao";
  public static final int VERSION_CODE = 2471;
  public static final String VERSION_NAME = "2.4.7.1";
  public static final boolean FEATURE_ENABLED = true;
  public static final String CHANNEL = "all";
  public static final String VERSION_CODE_TEXT = "2471";
}
