package africa.cloaf.sos.service

import africa.cloaf.sos.Host
import africa.cloaf.sos.hold
import africa.cloaf.sos.showing
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class AlertDeliveryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var standIn: StandIn

    @Before fun startStandIn() { standIn = Host.standIn("token" to "stand-in-token") }
    @After fun stop() { Host.newProcess(); standIn.stop() }

    /** The Title header as sent: RFC 2047 "B" encoded when it is not ASCII. */
    private fun title(message: StandIn.Message): String = message.headers().getValue("Title").let {
        if (it.startsWith("=?UTF-8?B?")) String(Base64.getDecoder().decode(it.drop(10).dropLast(2))) else it
    }

    @Test fun holdSendsInitialThenMarkSafeSendsSafeAndHomeReturns() {
        Host.launch()
        compose.showing("Hold to send an alert")
        compose.hold("SOS")
        compose.showing("I'm OK — stop")
        Host.waitFor { standIn.messages.size == 1 }
        val initial = standIn.messages[0]
        assertEquals("SOS ALERT — Ann Lee", title(initial))
        assertEquals("5", initial.headers()["Priority"])
        assertEquals("Bearer stand-in-token", initial.headers()["Authorization"])
        assertTrue(initial.body(), initial.body().startsWith("Name: Ann Lee\nPhone: 082 555 0100\nType: SOS\n"))

        compose.onNodeWithText("I'm OK — stop").performScrollTo().performClick()
        compose.showing("Hold to send an alert")
        assertEquals(2, standIn.messages.size)
        assertEquals("Ann Lee marked safe", title(standIn.messages[1]))
        assertFalse(AlertRepository.state.value.active)
    }
}
