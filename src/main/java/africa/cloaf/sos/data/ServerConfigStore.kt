package africa.cloaf.sos.data

import africa.cloaf.sos.net.RemoteConfig
import africa.cloaf.sos.net.UpdateOffer
import android.content.Context
import android.content.SharedPreferences

/**
 * The server config last saved (see [RemoteConfig]).
 * Cached so the app keeps the most recent topic + update bar between fetches.
 */
class ServerConfigStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("server_config", Context.MODE_PRIVATE)

    /** The cached config, or null if none has been saved with a positive version. */
    fun load(): RemoteConfig? {
        // A missing URL means no config, even if a version was saved.
        val url = prefs.getString(KEY_URL, null) ?: return null
        val version = prefs.getLong(KEY_VERSION, 0L)
        // A saved version of 0 or below reads back as null, so such a config behaves as never
        // saved.
        return if (version > 0L) {
            // The update fields are zeroed here; callers must use latest() for the update bar.
            RemoteConfig(version, url, 0, "", "") // update fields read via latest()
        } else null
    }

    /** The cached latest-update bar, or null if none has been saved. */
    fun latest(): UpdateOffer? {
        val name = prefs.getString(KEY_LATEST_NAME, null) ?: return null
        // Name and hash must both be present; a partial bar reads back as null.
        val sha = prefs.getString(KEY_LATEST_SHA, null) ?: return null
        val code = prefs.getInt(KEY_LATEST_CODE, 0)
        // A version code of 0 or below is treated as no update on offer.
        return if (code > 0) UpdateOffer(code, name, sha) else null
    }

    /**
     * One edit, so the topic config and the update bar are committed together.
     */
    fun save(c: RemoteConfig) {
        prefs.edit()
            .putLong(KEY_VERSION, c.version)
            .putString(KEY_URL, c.ntfyUrl)
            .putInt(KEY_LATEST_CODE, c.versionCode)
            .putString(KEY_LATEST_NAME, c.versionName)
            .putString(KEY_LATEST_SHA, c.sha256)
            .apply()
    }

    /** Cache just the latest-update bar, leaving the topic config untouched. */
    fun saveLatest(c: RemoteConfig) {
        // Leaves the URL and version keys as they were.
        prefs.edit()
            .putInt(KEY_LATEST_CODE, c.versionCode)
            .putString(KEY_LATEST_NAME, c.versionName)
            .putString(KEY_LATEST_SHA, c.sha256)
            .apply()
    }

    /** Epoch millis of the last recorded check (0 = never). */
    fun lastCheckMillis(): Long = prefs.getLong(KEY_CHECKED, 0L)

    /**
     * Expects epoch millis; 0 reads back as never checked.
     */
    fun setLastCheckMillis(millis: Long) {
        prefs.edit().putLong(KEY_CHECKED, millis).apply()
    }

    private companion object {
        const val KEY_URL = "ntfy_url"
        const val KEY_VERSION = "version"
        const val KEY_CHECKED = "checked_at"
        const val KEY_LATEST_CODE = "latest_version_code"
        const val KEY_LATEST_NAME = "latest_version_name"
        const val KEY_LATEST_SHA = "latest_sha256"
    }
}
