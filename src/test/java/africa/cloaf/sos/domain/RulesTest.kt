/*
 * Pins down the pure rules: name and phone cleaning, the hold-to-fire state machine, and the alert
 * message builder's headers, body and location lines. Every time value is a plain millisecond
 * number passed in. Nothing here reads a clock or needs Android.
 */
package africa.cloaf.sos.domain

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test fun cleanNameCollapsesSpacesAndRejectsWhatItCannotShow() {
        // Runs of spaces and tabs collapse to one space, and the ends are trimmed. The longest
        // name kept is 60 characters; 61 fails.
        assertEquals("Ann Lee", ProfileValidation.cleanName("  Ann \t  Lee "))
        assertEquals("a".repeat(60), ProfileValidation.cleanName("a".repeat(60)))
        // Line breaks and control characters make the name fail rather than being stripped. Each
        // assertion's message is the input that failed.
        listOf("", "   ", "a".repeat(61), "Ann\nLee", "Ann\rLee", "Ann\u0007Lee")
            .forEach { assertNull(it, ProfileValidation.cleanName(it)) }
    }

    @Test fun phoneCleanDropsFormatCharactersAndNeedsAnAsciiDigit() {
        // The left-to-right mark is dropped, the no-break space and thin space become plain
        // spaces, and the trailing space is trimmed.
        assertEquals("+27 82 555", PhoneNumber.clean("\u200E+27\u00A082\u2009555 "))
        assertEquals("1".repeat(30), PhoneNumber.clean("1".repeat(30)))
        // The limit is 30 characters. A line break, a line separator or a NUL fails. So do
        // Arabic-Indic digits and text with no ASCII digit.
        listOf("1".repeat(31), "082\n555", "082\u2028555", "082\u0000", "٠٨٢", "call me")
            .forEach { assertNull(it, PhoneNumber.clean(it)) }
    }

    @Test fun holdFiresOnceAtTheHoldTimeAndOnlyAfterAFreshPress() {
        val hold = HoldStateMachine()
        assertFalse(hold.update(5_000))
        hold.press(1_000)
        // Pressed at 1 000, so at 2 999 it has been held 1 999 ms, one short of the 2 000 ms hold
        // time.
        assertFalse(hold.update(2_999))
        // Progress is time held over hold time: (2 000 − 1 000) / 2 000 = 0.5.
        assertEquals(0.5f, hold.progress(2_000))
        assertTrue(hold.update(3_000))
        // Fires once only; later updates during the same hold return false.
        assertFalse(hold.update(4_000))
        hold.press(4_000)
        // After firing, a new press without a release in between is ignored.
        assertFalse("a press while fired does nothing", hold.update(9_000))
        hold.release(9_000)
        // Release resets progress to 0 and re-arms the machine. A fresh press at 10 000 then fires
        // at 12 000.
        assertEquals(0f, hold.progress(9_000))
        hold.press(10_000)
        assertTrue(hold.update(12_000))
    }

    private val ann = Profile("Ann Lee", "082 555 0100")
    /**
     * A fixed instant, shown in the expected body as 2023-11-14T22:13:20Z, so formatted times in
     * UTC stay stable.
     */
    private val now = 1_700_000_000_000L
    private fun build(kind: AlertKind, fix: Fix? = null, reason: String? = null, type: AlertType = AlertType.MEDICAL) =
        AlertMessageBuilder.build(kind, type, ann, fix, now, ZoneOffset.UTC, reason)

    @Test fun messageKindsSetTitlePriorityAndTags() {
        // An accuracy of 4.6 m appears in the body as ±5 m. Both Click and Actions carry the same
        // Maps link, with coordinates to six decimals.
        val fix = Fix(-1.29, 36.82, 4.6f, now, "gps")
        assertEquals(
            mapOf(
                "Title" to "=?UTF-8?B?TUVESUNBTCBFTUVSR0VOQ1kg4oCUIEFubiBMZWU=?=",
                "Priority" to "4",
                "Tags" to "ambulance",
                "Click" to "https://www.google.com/maps/search/?api=1&query=-1.290000,36.820000",
                "Actions" to "view, Open in Google Maps, 'https://www.google.com/maps/search/?api=1&query=-1.290000,36.820000'",
            ),
            build(AlertKind.INITIAL, fix).headers,
        )
        assertEquals(
            "Name: Ann Lee\nPhone: 082 555 0100\nType: Medical\nLocation: -1.290000, 36.820000\n" +
                "Accuracy: ±5 m\nFix time: 2023-11-14T22:13:20Z\nSent: 2023-11-14T22:13:20Z",
            build(AlertKind.INITIAL, fix).body,
        )
        // PRECISE titles use the same UTF-8 encoded-word form, so only the prefix is checked.
        assertTrue(build(AlertKind.PRECISE).headers.getValue("Title").startsWith("=?UTF-8?B?"))
        assertEquals("5", build(AlertKind.UPDATE, type = AlertType.SOS).headers["Priority"])
        val safe = build(AlertKind.SAFE, type = AlertType.SOS)
        // SAFE has a plain title and no Click or Actions headers, and its body leaves out the Type
        // line.
        assertEquals(mapOf("Title" to "Ann Lee marked safe", "Priority" to "3", "Tags" to "white_check_mark"), safe.headers)
        assertTrue(safe.body.startsWith("Ann Lee marked themselves safe. Location sharing has stopped.\nName: Ann Lee\nPhone"))
        assertFalse("Type:" in safe.body)
    }

    @Test fun locationLinesSayHowOldOrWhyMissing() {
        // Takes the fourth body line, the Location line, which follows Name, Phone and Type.
        val body = { fix: Fix -> build(AlertKind.UPDATE, fix).body.lines()[3] }
        // 630 000 ms (10.5 min) old shows as "10 min old". At exactly 600 000 ms no age note
        // appears.
        assertEquals("Location: 1.000000, 2.000000 (last known, 10 min old)", body(Fix(1.0, 2.0, null, now - 630_000, "network")))
        assertEquals("Location: 1.000000, 2.000000", body(Fix(1.0, 2.0, null, now - 600_000, "network")))
        assertTrue("Accuracy: unknown" in build(AlertKind.UPDATE, Fix(1.0, 2.0, null, now, "network")).body)
        // Without a fix, INITIAL promises that a location will follow and SAFE says it is not
        // available. A given reason replaces that with "unavailable" plus the reason.
        assertTrue("Location: not yet available — will follow" in build(AlertKind.INITIAL).body)
        assertTrue("Location: not available\n" in build(AlertKind.SAFE).body)
        assertTrue("Location: unavailable — location services are off" in build(AlertKind.SAFE, reason = "location services are off").body)
    }
}
