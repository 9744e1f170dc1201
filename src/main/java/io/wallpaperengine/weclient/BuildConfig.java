package io.wallpaperengine.weclient;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.wallpaperengine.weclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zChina";
  public static final int VERSION_CODE = 4354;
  public static final String VERSION_NAME = "2.8.8";
  public static final boolean BUILD_FORCE_TOS = true;
  public static final String BUILD_TIME = "1779936743365";
}
