package africa.cloaf.sos.service

import africa.cloaf.sos.Host
import africa.cloaf.sos.hold
import africa.cloaf.sos.showing
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import africa.cloaf.sos.domain.AlertType
import android.Manifest
import android.location.LocationManager
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class AlertDeliveryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var standIn: StandIn

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun startStandIn() { standIn = Host.standIn("token" to "stand-in-token") }
    @After fun stop() { Host.newProcess(); standIn.stop() }

    /** The Title header as sent: RFC 2047 "B" encoded when it is not ASCII. */
    private fun title(message: StandIn.Message): String = message.headers().getValue("Title").let {
        if (it.startsWith("=?UTF-8?B?")) String(Base64.getDecoder().decode(it.drop(10).dropLast(2))) else it
    }

    private fun startSos() {
        Host.launch()
        compose.showing("Hold to send an alert")
        compose.hold("SOS")
        compose.showing("I'm OK — stop")
        Host.waitFor { standIn.messages.size == 1 }
    }

    private fun notificationAction() = shadowOf(Host.service!!.get()).lastForegroundNotification.actions.single()

    @Test fun holdSendsInitialThenMarkSafeSendsSafeAndHomeReturns() {
        startSos()
        assertEquals("I'm safe — stop sharing", notificationAction().title)
        val initial = standIn.messages[0]
        assertEquals("SOS ALERT — Ann Lee", title(initial))
        assertEquals("5", initial.headers()["Priority"])
        assertEquals("Bearer stand-in-token", initial.headers()["Authorization"])
        assertTrue(initial.body(), initial.body().startsWith("Name: Ann Lee\nPhone: 082 555 0100\nType: SOS\n"))
        assertTrue(initial.body(), "Location: unavailable — location permission not granted" in initial.body())

        compose.onNodeWithText("I'm OK — stop").performScrollTo().performClick()
        compose.showing("Hold to send an alert")
        assertEquals(2, standIn.messages.size)
        assertEquals("Ann Lee marked safe", title(standIn.messages[1]))
        assertFalse(AlertRepository.state.value.active)
    }

    @Test fun firstPreciseFixSendsOnePreciseMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        startSos()
        Host.waitFor { locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isNotEmpty() }
        locations.simulateLocation(Host.fix(LocationManager.NETWORK_PROVIDER, -1.292066, 36.821946, 80f))
        // Android hands a provider's fixes on at the requested 5 s interval at most.
        val fix = Host.fix(LocationManager.NETWORK_PROVIDER, -1.292066, 36.821946, 35f, later = 6_000)
        locations.simulateLocation(fix)
        Host.waitFor { standIn.messages.size == 2 }
        val precise = standIn.messages[1]
        assertEquals("SOS ALERT — Ann Lee — precise location", title(precise))
        assertTrue(precise.body(), "Location: -1.292066, 36.821946\nAccuracy: ±35 m" in precise.body())
        // The fix's own time, not the time it was sent, is the Fix time line.
        val fixTime = Instant.ofEpochMilli(fix.time).atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS)
        assertTrue(precise.body(), "Fix time: ${DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(fixTime)}\n" in precise.body())
        assertEquals("view, Open in Google Maps, '${precise.headers()["Click"]}'", precise.headers()["Actions"])

        locations.simulateLocation(Host.fix(LocationManager.GPS_PROVIDER, -1.292066, 36.821946, 5f))
        Host.advance(1_000)
        Thread.sleep(500)
        assertEquals("one PRECISE message only", 2, standIn.messages.size)
    }

    @Test fun failedSafeKeepsTheAlertActiveAndShowsTheRetryText() {
        startSos()
        standIn.settings.setProperty("token", "changed")
        notificationAction().actionIntent.send()
        compose.showing("Couldn't send 'marked safe' — HTTP 403: forbidden. Tap again to retry.")
        assertTrue(AlertRepository.state.value.active)
        assertEquals(AlertType.SOS, ActiveAlertStore(app).load()?.type)
        assertEquals(1, standIn.messages.size)
    }

    @Test fun rememberedAlertResumesWithoutANewInitialMessage() {
        ActiveAlertStore(app).save(ActiveAlertStore.Active(AlertType.MEDICAL, System.currentTimeMillis() - 60_000))
        Host.launch()
        compose.showing("I'm OK — stop")
        compose.showing("Medical")
        Host.waitFor { Host.service != null }
        Thread.sleep(500)
        assertTrue(standIn.messages.isEmpty())
        assertTrue(AlertRepository.state.value.active)
    }

    @Test fun serviceTimeoutKeepsTheAlertAndShowsTheStoppedWarning() {
        startSos()
        Host.service!!.get().onTimeout(1)
        compose.showing("Live sharing stopped at", substring = true)
        assertTrue(AlertRepository.state.value.active)
    }
}
