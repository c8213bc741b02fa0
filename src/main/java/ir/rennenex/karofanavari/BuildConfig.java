package ir.rennenex.karofanavari;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ir.rennenex.karofanavari";

  public static final String BUILD_TYPE = "release";

  public static final String DISTRIBUTION_CHANNEL = "MYKET";

  public static final boolean PRIVATE_QA = false;

  public static final int VERSION_CODE = 11;

  public static final String VERSION_NAME = "1.0.0";

  public static final String MYKET_PUBLIC_KEY = "YOUR_MYKET_PUBLIC_KEY";
}
