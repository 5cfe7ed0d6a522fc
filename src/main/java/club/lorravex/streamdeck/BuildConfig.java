package club.lorravex.streamdeck;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "club.lorravex.streamdeck";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stable";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
  public static final String CHANNEL = "live";
}
