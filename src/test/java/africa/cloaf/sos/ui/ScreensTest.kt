package africa.cloaf.sos.ui

import africa.cloaf.sos.Host
import africa.cloaf.sos.hold
import africa.cloaf.sos.showing
import africa.cloaf.sos.data.ProfileStore
import africa.cloaf.sos.domain.Profile
import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Setup, the permission step, home and settings, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val store get() = ProfileStore(RuntimeEnvironment.getApplication())

    @After fun stop() = Host.newProcess()

    @Test fun validProfileIsSavedCleanedAndTheAppMovesOn() {
        Host.launch(profile = null, permissionStepDone = false)
        compose.showing("Full name")
        compose.onNodeWithText("Full name").performTextInput("  Ann   Lee ")
        compose.onNodeWithText("Cellphone number").performTextInput("082\u00A0555\u200B0100")
        compose.onNodeWithText("Continue").performClick()
        compose.showing("Allow precise location")
        assertEquals(Profile("Ann Lee", "082 5550100"), store.load())
    }

    @Test fun blankNameShowsItsErrorAfterSubmitAndSavesNothing() {
        Host.launch(profile = null)
        compose.showing("Full name")
        assertTrue(compose.onAllNodesWithText("Full name is required", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Cellphone number").performTextInput("0825550100")
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Full name is required", substring = true).assertExists()
        assertNull(store.load())
    }

    @Test fun permissionStepAsksForPreciseLocationAndIsRemembered() {
        val scenario = Host.launch(permissionStepDone = false)
        compose.showing("Allow precise location")
        compose.onNodeWithText("Allow precise location").performClick()
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                asked.requestedPermissions,
            )
            shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        }
        compose.showing("Hold to send an alert")
        assertTrue(store.isPermissionStepDone())
    }

    @Test fun permissionStepCanBeSteppedPast() {
        Host.launch(permissionStepDone = false)
        compose.showing("Not now")
        compose.onNodeWithText("Not now").performClick()
        compose.showing("Hold to send an alert")
        assertTrue(store.isPermissionStepDone())
    }

    @Test fun permissionStepIsSkippedWhenPreciseLocationIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Host.launch(permissionStepDone = false)
        compose.showing("Hold to send an alert")
        assertFalse(store.isPermissionStepDone())
    }

    private fun startedType(): String? =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.getStringExtra("type")

    @Test fun holdStartsAnAlertOfTheHeldTypeOnlyOutsideTheStartGuard() {
        Host.launch()
        compose.showing("Hold to send an alert")
        compose.hold("Medical", millis = 1_500)
        assertNull("released before 2 s", startedType())
        compose.hold("Medical")
        assertEquals("MEDICAL", startedType())
        compose.hold("Police")
        assertNull("within 3 s of the last start", startedType())
        Host.advance(1_000)
        // Screen readers fire through the long-click action instead of a hold.
        compose.onNodeWithContentDescription("Send Police alert", substring = true)
            .performSemanticsAction(SemanticsActions.OnLongClick)
        assertEquals("POLICE", startedType())
    }

    @Test fun settingsSaveStoresTheProfileAndCancelLeavesIt() {
        Host.launch()
        compose.showing("Settings")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Ann Lee").performTextReplacement("Ann B Lee")
        compose.onNodeWithText("Save").performClick()
        compose.showing("Hold to send an alert")
        assertEquals(Profile("Ann B Lee", "082 555 0100"), store.load())

        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Ann B Lee").performTextReplacement("Someone Else")
        compose.onNodeWithText("Cancel").performClick()
        compose.showing("Hold to send an alert")
        assertEquals(Profile("Ann B Lee", "082 555 0100"), store.load())
    }
}
