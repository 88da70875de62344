package africa.cloaf.sos.data

import africa.cloaf.sos.domain.Profile
import android.content.Context
import android.content.SharedPreferences

/** Persists the user's name and phone number across app launches. */
class ProfileStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("profile", Context.MODE_PRIVATE)

    /** Returns the saved profile, or null if the user hasn't entered one yet. */
    fun load(): Profile? {
        // Values are trimmed on read, so a whitespace-only name or phone counts as missing.
        val name = prefs.getString(KEY_NAME, null)?.trim().orEmpty()
        val phone = prefs.getString(KEY_PHONE, null)?.trim().orEmpty()
        // Both fields must be present; a partly saved profile reads back as null.
        if (name.isEmpty() || phone.isEmpty()) return null
        return Profile(name, phone)
    }

    /**
     * Values are stored as given and only trimmed on load; apply() writes to disk asynchronously.
     */
    fun save(p: Profile) {
        prefs.edit()
            .putString(KEY_NAME, p.name)
            .putString(KEY_PHONE, p.phone)
            .apply()
    }

    /** Whether the user has stepped past the one-time permission step. */
    fun isPermissionStepDone(): Boolean = prefs.getBoolean(KEY_PERMISSION_STEP_DONE, false)

    /**
     * One-way flag: nothing in this class clears it.
     */
    fun setPermissionStepDone() {
        prefs.edit().putBoolean(KEY_PERMISSION_STEP_DONE, true).apply()
    }

    private companion object {
        const val KEY_NAME = "name"
        const val KEY_PHONE = "phone"
        const val KEY_PERMISSION_STEP_DONE = "permission_step_done"
    }
}
