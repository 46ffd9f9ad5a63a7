package ro.brivono.track;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ro.brivono.track.track";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "track";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.5-track";
  public static final String SYNC_URL = "https://www.tracking-host.example/";
  public static final String BUILD_VARIANT = "track";
}
