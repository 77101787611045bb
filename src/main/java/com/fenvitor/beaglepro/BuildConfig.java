package com.fenvitor.beaglepro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  
  public static final String APPLICATION_ID = "com.fenvitor.beaglepro";
  
  public static final String BUILD_TYPE = "release";
  
  public static final String VERSION_NAME = "3.0.4";
  
  public static final int VERSION_CODE = 304;
}
