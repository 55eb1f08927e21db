package com.dratavia.gollum.api.gollumandroidlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dratavia.gollum.api.gollumandroidlib";
  public static final String BUILD_TYPE = "sdk";
  public static final String FLAVOR = "pub";
  public static final int VERSION_CODE = 927;
  public static final String VERSION_NAME = "0.9.27";
    public static final String GIT_HASH = "c1e80b499";
}
