package johnny.idv.digitimes;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "johnny.idv.digitimes";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final boolean DEMO_MODE = false;
  // Field from default config.
  public static final int VERSION_CODE = 32;
  // Field from default config.
  public static final String VERSION_NAME = "4.6";
}
