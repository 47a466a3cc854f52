package com.calravik.madokagp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calravik.madokagp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "1.4.4";
  public static final String TD_API_KEY = "test";
  public static final String TD_DATABASE = "test";

  public static final String PURCHASE_DEVELOPER_PAYLOAD = "test";
  public static final String PURCHASE_LICENSE_KEY = "test";
}
