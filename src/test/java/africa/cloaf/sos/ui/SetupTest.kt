package africa.cloaf.sos.ui

import africa.cloaf.sos.MainActivity
import africa.cloaf.sos.data.ProfileStore
import africa.cloaf.sos.domain.Profile
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun validProfileIsSavedAndTheAppMovesOn() {
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Full name").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Full name").performTextInput("  Ann   Lee ")
        compose.onNodeWithText("Cellphone number").performTextInput("+27 82 555 0100")
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Allow precise location").assertExists()
        assertEquals(Profile("Ann Lee", "+27 82 555 0100"), ProfileStore(compose.activity).load())
    }
}
