package com.alritra.sdk.sdk_inter_layer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.alritra.sdk.sdk_inter_layer";
  public static final String BUILD_TYPE = "release";
  public static final String AAR_VERSION = "0.9.2";
}
