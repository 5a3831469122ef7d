package live.agentjack.noqueueeats.driver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "live.agentjack.noqueueeats.driver";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1.0";

  public static final String TENANT_SLUG = "noqueueeats";
  public static final String BASE_URL = "https://tenant.example";
  public static final String UPDATE_MANIFEST_URL = "https://downloads.example/downloads/driver-app/update.json";
}
