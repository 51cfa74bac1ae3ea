package com.velvazo.shoujitong;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.velvazo.shoujitong";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3.0";
  public static final String DEFAULT_SERVER = "https://server.example";
  public static final String DEFAULT_PAIR = "sjt-dev-pair";
}
