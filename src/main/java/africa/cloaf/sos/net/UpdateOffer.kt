package africa.cloaf.sos.net

/**
 * A build newer than this one: its version code, version name and SHA-256.
 */
data class UpdateOffer(val versionCode: Int, val versionName: String, val sha256: String)
