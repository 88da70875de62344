package africa.cloaf.sos.service

import africa.cloaf.sos.domain.AlertType
import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted record of an in-progress alert, kept so the alert can be picked up again after the
 * process dies. The type is stored by its enum name.
 */
class ActiveAlertStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("active_alert", Context.MODE_PRIVATE)

    /** The alert that was saved as in progress, or null if none was. */
    fun load(): Active? {
        // Matching by name rather than valueOf means a missing or unrecognised stored name yields
        // null instead of throwing.
        val type = AlertType.entries.firstOrNull { it.name == prefs.getString(KEY_TYPE, null) } ?: return null
        // A missing key reads as -1, and any negative start time counts as no saved alert.
        val startedAt = prefs.getLong(KEY_STARTED_AT, -1L).takeIf { it >= 0 } ?: return null
        return Active(type, startedAt)
    }

    fun save(active: Active) {
        // commit() (synchronous), not apply(): the record has to survive the process dying
        // immediately after the alert starts — apply() is async disk I/O that can be lost in that
        // window.
        prefs.edit().putString(KEY_TYPE, active.type.name).putLong(KEY_STARTED_AT, active.startedAtMillis).commit()
    }

    fun clear() {
        // Synchronous like save(), so the cleared record is on disk before this returns.
        prefs.edit().clear().commit()
    }

    data class Active(val type: AlertType, val startedAtMillis: Long)

    private companion object {
        const val KEY_TYPE = "type"
        const val KEY_STARTED_AT = "startedAt"
    }
}
