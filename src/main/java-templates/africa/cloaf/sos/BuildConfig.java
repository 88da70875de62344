package africa.cloaf.sos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "africa.cloaf.sos";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = ${sos.versionCode};
  public static final String VERSION_NAME = "${sos.versionName}";
  public static final String APK_URL = "${sos.apkUrl}";
  public static final String CONFIG_PUBLIC_KEY = "${sos.configPublicKey}";
  public static final String CONFIG_URL = "${sos.configUrl}";
  public static final String NTFY_TOKEN = "${sos.ntfyToken}";
  public static final String NTFY_URL = "${sos.ntfyUrl}";
}
