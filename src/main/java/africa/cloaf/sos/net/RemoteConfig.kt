package africa.cloaf.sos.net

/**
 * A verified config: the payload of a signed `apk.json`. [ntfyUrl] is https with a
 * non-empty host (see [isAcceptableUrl]). [sha256] is a lowercase-hex digest;
 * [versionCode] and [versionName] name the APK it belongs to. A payload that fails
 * [verifyConfig] yields no RemoteConfig.
 */
data class RemoteConfig(
    val version: Long,
    val ntfyUrl: String,
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
)
