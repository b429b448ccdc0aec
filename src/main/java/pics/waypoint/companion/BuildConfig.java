package pics.waypoint.companion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pics.waypoint.companion";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "0.3.4";
  public static final Boolean NATIVE_MAP = true;
  public static final String MAPTILER_KEY = "";
}
