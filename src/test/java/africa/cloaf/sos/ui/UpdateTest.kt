package africa.cloaf.sos.ui

import africa.cloaf.sos.Host
import africa.cloaf.sos.net.UpdateOffer
import africa.cloaf.sos.net.describeDownloadFailure
import africa.cloaf.sos.net.downloadVerified
import africa.cloaf.sos.net.offerIfNewer
import africa.cloaf.sos.showing
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var standIn: StandIn
    private val apk by lazy { folder.newFile("served.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) } }

    @After fun stop() {
        Host.newProcess()
        if (::standIn.isInitialized) standIn.stop()
    }

    private fun lastStartedActivity() = generateSequence { shadowOf(app).nextStartedActivity }.last()

    @Test fun installDownloadsTheVerifiedApkAndHandsItToTheInstaller() {
        standIn = Host.standIn("versionCode" to "4", "versionName" to "1.3.0", "apk" to apk.path)
        Host.launch()
        compose.showing("Version 1.3.0 is ready", substring = true)
        compose.onNodeWithText("Install").performClick()
        compose.showing("Android needs your permission", substring = true)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, lastStartedActivity().action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Install").performClick()
        val install = lastStartedActivity()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://africa.cloaf.sos.updates/updates/SOS.apk", install.data.toString())
        assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test fun failedDownloadShowsWhyWithRetryAndCloseHidesTheOffer() {
        standIn = Host.standIn("versionCode" to "4")
        Host.launch()
        compose.showing("Install")
        compose.onNodeWithText("Install").performClick()
        compose.showing("The update server is not offering the update right now. Tap Retry in a while.")
        compose.onNodeWithText("Retry").assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }

    @Test fun offerOnlyForANewerBuild() {
        val offer = UpdateOffer(4, "1.3.0", "ab".repeat(32))
        assertEquals(offer, offerIfNewer(offer, 3))
        assertNull(offerIfNewer(offer, 4))
        assertNull(offerIfNewer(null, 3))
    }

    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    private fun download(url: String = "https://localhost:8443/SOS.apk", sha: String = sha256(apk), max: Long = 10_000) =
        downloadVerified(url, File(folder.root, "got/SOS.apk"), sha, max, 5_000)

    @Test fun downloadKeepsOnlyAVerifiedFileAndSaysWhyNot() {
        standIn = Host.standIn("apk" to apk.path)
        assertArrayEquals(apk.readBytes(), download().getOrThrow().readBytes())

        val failures = mapOf(
            download(max = 1_000) to "far bigger than it should be",
            download(sha = "00".repeat(32)) to "could not be checked",
            download(url = "https://localhost:8443/none.apk") to "not offering the update",
            download(url = "https://localhost:1/SOS.apk") to "could not reach the update server",
        )
        failures.forEach { (result, why) -> assertTrue(why, why in describeDownloadFailure(result.exceptionOrNull()!!)) }
        assertFalse("nothing unverified is left", File(folder.root, "got/SOS.apk").exists())

        apk.writeBytes(ByteArray(0))
        assertTrue("sent an empty file" in describeDownloadFailure(download().exceptionOrNull()!!))
    }
}
