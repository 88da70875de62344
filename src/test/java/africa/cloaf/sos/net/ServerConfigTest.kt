package africa.cloaf.sos.net

import africa.cloaf.sos.Host
import africa.cloaf.sos.data.ServerConfigStore
import africa.cloaf.sos.hold
import africa.cloaf.sos.showing
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerConfigTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Closes the activity and service and empties the singletons after each test, so the next test
     * starts as a new process.
     */
    @After fun stop() = Host.newProcess()

    @Test fun newerSignedConfigMovesAlertsAndAFailedSendRetriesOnTheChangedUrl() {
        // The launch check stores this version-5 config before the home screen shows, as the first
        // assertion confirms.
        val standIn = Host.standIn("version" to "5", "ntfyUrl" to "https://localhost:8443/gone/securitysos")
        try {
            Host.launch()
            compose.showing("Hold to send an alert")
            val store = ServerConfigStore(RuntimeEnvironment.getApplication())
            assertEquals("https://localhost:8443/gone/securitysos", store.load()?.ntfyUrl)
            standIn.settings.setProperty("version", "6")
            standIn.settings.setProperty("ntfyUrl", "https://localhost:8443/moved")
            compose.hold("SOS")
            Host.waitFor { standIn.messages.isNotEmpty() }
            assertEquals("moved", standIn.messages.single().topic())
            assertEquals(6L, store.load()?.version)
        } finally {
            standIn.stop()
        }
    }

    /**
     * A fresh 256-bit EC key pair for each test instance; its public half is passed to
     * verifyConfig as the key to check against.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /**
     * Builds the envelope that verifyConfig reads: JSON holding the base64 payload bytes and a
     * base64 SHA256withECDSA signature over exactly those bytes.
     */
    private fun signed(payload: String, by: java.security.PrivateKey = keys.private): ByteArray {
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(by); update(payload.toByteArray()) }.sign()
        val b64 = Base64.getEncoder()
        return """{"payload":"${b64.encodeToString(payload.toByteArray())}","sig":"${b64.encodeToString(sig)}"}""".toByteArray()
    }

    /**
     * A payload that fits the schema, with a 64-hex-character sha256.
     */
    private fun payload(url: String = "https://ntfy.example/t", version: Long = 7) =
        """{"version":$version,"ntfyUrl":"$url","versionCode":4,"versionName":"1.3.0","sha256":"${"ab".repeat(32)}"}"""

    @Test fun verifyConfigAcceptsOnlyASignedWellFormedHttpsConfig() {
        assertEquals(
            RemoteConfig(7, "https://ntfy.example/t", 4, "1.3.0", "ab".repeat(32)),
            verifyConfig(signed(payload()), keys.public).getOrThrow(),
        )
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // Every entry must fail. The cases are: empty input, and input over MAX_CONFIG_BYTES even
        // though a valid envelope sits at its start. Then JSON whose payload and signature are
        // stubs, and malformed base64. Then the wrong key, and a payload swapped after signing.
        // Last, a signed payload missing versionCode, and a signed http URL.
        val failures = mapOf(
            "empty" to ByteArray(0),
            "oversized" to ByteArray(MAX_CONFIG_BYTES + 1) { ' '.code.toByte() }.also { signed(payload()).copyInto(it) },
            "not the envelope" to """{"sig":"AA==","payload":"AA=="}""".toByteArray(),
            "bad base64" to """{"payload":"A=A","sig":"AA=="}""".toByteArray(),
            "other key" to signed(payload(), other.private),
            "tampered" to String(signed(payload())).replace(
                Base64.getEncoder().encodeToString(payload().toByteArray()),
                Base64.getEncoder().encodeToString(payload(version = 8).toByteArray()),
            ).toByteArray(),
            "signed but not the schema" to signed(payload().replace("\"versionCode\":4,", "")),
            "signed http url" to signed(payload("http://ntfy.example/t")),
        )
        failures.forEach { (why, body) -> assertTrue(why, verifyConfig(body, keys.public).isFailure) }
    }

    @Test fun versionActionAndUrlRules() {
        // A first argument below the second rejects, an equal one records only the latest offer,
        // and a larger one stores everything.
        assertEquals(VersionAction.REJECT, versionAction(4, 5))
        assertEquals(VersionAction.RECORD_LATEST, versionAction(5, 5))
        assertEquals(VersionAction.STORE_ALL, versionAction(6, 5))
        assertTrue(isAcceptableUrl("https://ntfy.example/topic"))
        // Rejected: plain http, no host, user info, an over-long URL, and a host containing a
        // space.
        listOf("http://ntfy.example/t", "https://", "https://user@ntfy.example/t", "https://ntfy.example/" + "a".repeat(500), "https://bad host/")
            .forEach { assertFalse(it, isAcceptableUrl(it)) }
    }

    @Test fun storeKeepsTheTopicAndTheUpdateBarApart() {
        val store = ServerConfigStore(RuntimeEnvironment.getApplication())
        assertNull(store.load())
        // saveLatest stores only the update offer, so load still finds no config.
        store.saveLatest(RemoteConfig(3, "https://a.example/t", 9, "2.0", "cd".repeat(32)))
        assertNull("the update bar alone is no config", store.load())
        assertEquals(UpdateOffer(9, "2.0", "cd".repeat(32)), store.latest())
        store.save(RemoteConfig(3, "https://a.example/t", 0, "2.0", "cd".repeat(32)))
        // load returns the version and URL with a blank name and hash. The save with versionCode 0
        // also replaced the earlier offer of 9, so latest now returns null.
        assertEquals(RemoteConfig(3, "https://a.example/t", 0, "", ""), store.load())
        assertNull("version code 0 offers nothing", store.latest())
        // A stored version of 0 reads back as no config.
        store.save(RemoteConfig(0, "https://a.example/t", 9, "2.0", "cd".repeat(32)))
        assertNull("version 0 reads as none", store.load())
    }
}
