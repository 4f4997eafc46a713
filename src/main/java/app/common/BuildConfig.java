package app.common;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "org.example.lib";
  /**
   * @deprecated use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "org.example.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20040210;
  public static final String VERSION_NAME = "1.3.1";
  public static final String BUILD_TIME = "2020/04/02-10:19";
  public static final String GIT_SHA = "325d5fed";
}
