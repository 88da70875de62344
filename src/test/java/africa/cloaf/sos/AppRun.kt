package africa.cloaf.sos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: MainActivity under Robolectric, its host here. Android's part is done as on a
 * phone (the clock, the services the app starts, the permission dialog, location fixes); the
 * person's part comes from -Dapp.steps, ';'-separated:
 *   type:<field>=<text>  tap:<text>  hold:<SOS|Medical|Roadside|Police>  allow  allow-install
 *   fix:<lat>,<lng>,<accuracy m>  wait:<seconds>
 * Screens that Android itself would open (settings, the installer) are printed as their intents.
 * The screen after the start and after each step goes to target/app-run/NN.png. Run with
 * -Pstand-in after starting stubs/standin/StandIn.java, whose certificate it trusts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppRun {
    @get:Rule val compose = createEmptyComposeRule()
    private val out = File("target/app-run").apply { deleteRecursively(); mkdirs() }

    @Test fun run() {
        File("target/stand-in/trust.p12").takeIf { it.exists() }?.let(Host::trust)
        val scenario = Host.launch(profile = null, permissionStepDone = false)
        val steps = System.getProperty("app.steps").orEmpty().split(';').filter { it.isNotBlank() }
        (listOf("start") + steps).forEachIndexed { n, step ->
            val (verb, arg) = (step.trim() + ":").split(':', limit = 2).let { it[0] to it[1].removeSuffix(":") }
            when (verb) {
                "start" -> Unit
                "type" -> compose.onNodeWithText(arg.substringBefore('=')).performTextInput(arg.substringAfter('='))
                "tap" -> compose.onNodeWithText(arg).apply { runCatching { performScrollTo() } }.performClick()
                "hold" -> compose.hold(arg)
                "allow" -> scenario.onActivity { activity ->
                    val asked = shadowOf(activity).lastRequestedPermission
                    shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
                    @Suppress("DEPRECATION")
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
                }
                "allow-install" -> shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
                "fix" -> arg.split(',').map(String::toDouble).let { (lat, lng, accuracy) ->
                    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
                        .simulateLocation(Host.fix(LocationManager.GPS_PROVIDER, lat, lng, accuracy.toFloat()))
                }
                "wait" -> pass(arg.toDouble())
                else -> error("unknown step: $step")
            }
            pass(1.0)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "%02d.png".format(n)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("app-run: %02d.png after $step".format(n))
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .filter { it.component?.className != MainActivity::class.java.name }
                .forEach { println("app-run: Android opens $it") }
        }
    }

    /** Lets [seconds] pass on the phone and for the app's background work. */
    private fun pass(seconds: Double) {
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < until) {
            Host.advance(100)
            compose.mainClock.advanceTimeBy(100)
            Host.deliverServices()
            compose.waitForIdle()
            Thread.sleep(100)
        }
    }
}
