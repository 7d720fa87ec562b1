package tv.obvatec.bambimediaplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mtday.bambiplayer.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tvFlavorDangbei";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.2.5";
  // Fields from product flavor: tvFlavor
  public static final String FLAVOR_type = "tvFlavor";
  // Fields from product flavor: dangbei
  public static final String FLAVOR_channel = "dangbei";
}
