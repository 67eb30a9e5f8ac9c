package pl.brirevel.webpanel;

public final class BuildConfig {
  public static final String APPLICATION_ID = "pl.brirevel.webpanel";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  
  public static final boolean FCM_CONFIGURED = true;
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.1.6";
}
