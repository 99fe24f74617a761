package ru.zalranex.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.zalranex.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.5";
  public static final boolean DEBUG = false;
  // The system properties point the app at another server, such as the stand-in in stubs/.
  public static final String SERVER_BASE = System.getProperty("wificheck.server", "https://diag.app.example");
  public static final String UPDATE_URL = System.getProperty("wificheck.update", "https://download.app.example/api/latest");
  public static final boolean HAS_UPDATER = true;
}
