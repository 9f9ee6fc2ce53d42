package com.example.administrator.lunsdkdemo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ofndm.mieuiv.dsfold.mdvyx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "d";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.5";
}
