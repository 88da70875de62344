package africa.cloaf.sos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "africa.cloaf.sos";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2.0";
  public static final String APK_URL = "https://portal.example/SOS.apk";
  public static final String CONFIG_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEkojlI2LLH0vnIlMHBiwmWzr6yq1fu9bgoQ7Rc3InhfHiz7iR4jo/MHBnIkqOyktLzlPH5ph1Y75sMEyOSOtV9A==";
  public static final String CONFIG_URL = "https://portal.example/apk.json";
  public static final String NTFY_TOKEN = "NTFY_TOKEN_PLACEHOLDER";
  public static final String NTFY_URL = "https://ntfy.portal.example/securitysos";
}
