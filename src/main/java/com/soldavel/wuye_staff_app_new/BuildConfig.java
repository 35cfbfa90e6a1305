package com.soldavel.wuye_staff_app_new;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldavel.wuye_staff_app_new";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.8";
  public static final int VERSION_CODE = 308;
}
