/*
 * Checks that the profile store and the active-alert store round-trip their values and reject
 * incomplete or unreadable data. Reads often go through a new store object on the same
 * application. This shows the values outlive the instance that wrote them.
 */
package africa.cloaf.sos.data

import africa.cloaf.sos.domain.AlertType
import africa.cloaf.sos.domain.Profile
import africa.cloaf.sos.service.ActiveAlertStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun profileReadsBackTrimmedAndOnlyWhenComplete() {
        val store = ProfileStore(app)
        assertNull(store.load())
        store.save(Profile("  Ann Lee ", " 082 "))
        assertEquals(Profile("Ann Lee", "082"), store.load())
        // A blank phone makes the whole profile read back as null, not as a partial profile.
        store.save(Profile("Ann Lee", "   "))
        assertNull(store.load())
        assertFalse(store.isPermissionStepDone())
        store.setPermissionStepDone()
        assertTrue(ProfileStore(app).isPermissionStepDone())
    }

    @Test fun activeAlertSurvivesAndClearsAndIgnoresWhatItCannotRead() {
        val store = ActiveAlertStore(app)
        store.save(ActiveAlertStore.Active(AlertType.POLICE, 42))
        assertEquals(ActiveAlertStore.Active(AlertType.POLICE, 42), ActiveAlertStore(app).load())
        store.clear()
        assertNull(store.load())
        // Writes straight into the active-alert preferences file, bypassing save, to plant values
        // that save would not produce.
        val prefs = app.getSharedPreferences("active_alert", 0)
        prefs.edit().putString("type", "FIRE").putLong("startedAt", 1).commit()
        assertNull("unknown type", store.load())
        // The type is valid here, so the negative start time alone makes the load return null.
        prefs.edit().putString("type", "SOS").putLong("startedAt", -5).commit()
        assertNull("negative start", store.load())
    }
}
