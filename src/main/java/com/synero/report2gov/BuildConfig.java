package com.synero.report2gov;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synero.report2gov.revere311";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Revere311";
  public static final int VERSION_CODE = 428;
  public static final String VERSION_NAME = "4.2.8-production";
}
