package africa.cloaf.sos.location

import africa.cloaf.sos.domain.Fix
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Reads location from Android's LocationManager using the two built-in providers,
 * GPS and network.
 */
class LocationSource(context: Context) {

    private val appContext = context.applicationContext
    private val manager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val providers = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
    )

    /** True if either of the location permissions has been granted. */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

    /** True if location is enabled, or before API 28, if any provider is enabled. */
    fun servicesEnabled(): Boolean = try {
        // isLocationEnabled only exists from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.isLocationEnabled
        } else {
            providers.any { manager.isProviderEnabled(it) }
        }
    } catch (_: SecurityException) {
        false
    }

    /** The freshest cached fix across providers, or null. Needs no new GPS fix. */
    fun lastKnown(): Fix? {
        if (!hasPermission()) return null
        // Fixes are ranked by 10-second buckets of their time, then by accuracy. GPS at 12_000 ms
        // with 8 m beats network at 15_000 ms with 40 m because both fall in bucket 1. A fix with
        // no accuracy ranks worst.
        return providers
            .mapNotNull {
                try {
                    @Suppress("MissingPermission") // permission checked above
                    manager.getLastKnownLocation(it)
                } catch (_: SecurityException) {
                    null
                } catch (_: IllegalArgumentException) {
                    null // provider not present on this device
                }
            }
            .maxWithOrNull(
                compareBy<Location> { it.time / 10_000 } // coarse recency bucket
                    .thenByDescending { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE },
            )
            ?.toFix()
    }

    /** A live stream of location updates. Removes the listener when the flow closes. */
    fun updates(): Flow<Fix> = callbackFlow {
        // Closing before returning lets the flow complete empty; callbackFlow throws if its block
        // returns with the channel still open.
        if (!hasPermission()) {
            close()
            return@callbackFlow
        }
        val listener = LocationListener { location -> trySend(location.toFix()) }
        var registered = 0
        providers.forEach { provider ->
            try {
                // A zero minimum distance means updates are throttled by MIN_TIME_MS alone.
                // Callbacks arrive on the main thread.
                @Suppress("MissingPermission") // permission checked above
                manager.requestLocationUpdates(
                    provider,
                    MIN_TIME_MS,
                    0f,
                    listener,
                    Looper.getMainLooper(),
                )
                registered++
            } catch (_: SecurityException) {
            } catch (_: IllegalArgumentException) {
                // Provider not present on this device — fine, skip.
            }
        }
        // With no provider registered, the flow completes empty. awaitClose runs its block on
        // either kind of close and removes the one listener from every provider.
        if (registered == 0) close()
        awaitClose { manager.removeUpdates(listener) }
    }

    private fun Location.toFix() = Fix(
        lat = latitude,
        lng = longitude,
        accuracyM = if (hasAccuracy()) accuracy else null,
        timeMillis = time,
        provider = provider ?: "unknown",
    )

    private companion object {
        const val MIN_TIME_MS = 5_000L
    }
}
