package com.talletia.extres;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.talletia.extres";
  @Deprecated
  public static final String APPLICATION_ID = "com.talletia.extres";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "MiFavor";
  public static final int VERSION_CODE = 120010;
  public static final String VERSION_NAME = "12.0.010.001.2211081013";
}
