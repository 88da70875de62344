package africa.cloaf.sos.service

import africa.cloaf.sos.MainActivity
import africa.cloaf.sos.R
import africa.cloaf.sos.data.ProfileStore
import africa.cloaf.sos.domain.AlertKind
import africa.cloaf.sos.domain.AlertMessageBuilder
import africa.cloaf.sos.domain.AlertType
import africa.cloaf.sos.domain.Fix
import africa.cloaf.sos.domain.Profile
import africa.cloaf.sos.location.LocationSource
import africa.cloaf.sos.net.NtfyClient
import africa.cloaf.sos.net.ServerConfig

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Foreground service that runs an active alert: an initial alert, a single
 * precise update once an accurate fix arrives, then a location update every
 * [UPDATE_INTERVAL_MS] until the user marks safe.
 *
 * The foreground service keeps location arriving with the screen off and the
 * app in the background.
 *
 * On "I'm safe" the service stops as soon as the final message is delivered.
 * If that send fails, sharing resumes instead of stopping, and later messages
 * are sent quietly.
 */
class SosService : Service() {

    // Read from the send job and the location job concurrently; @Volatile
    // makes the handoff explicit.
    @Volatile private var latestFix: Fix? = null
    /**
     * This is set in onStartCommand before any session or SAFE job is launched; the send paths
     * read it.
     */
    private lateinit var profile: Profile

    /**
     * True when the service was started as a short service (no location
     * permission on API 34+); such a start is not sticky.
     */
    private var runningAsShortService = false

    /**
     * When true, an "I'm safe" send failed: don't stop, keep sharing so
     * responders aren't left believing the user is secured when they aren't.
     */
    @Volatile private var safeFailed = false

    /** A SAFE send is in flight; swallow any further SAFE requests (double-tap). */
    private var safeJob: Job? = null

    /**
     * Lifetime tied to the service, NOT the foreground notification: a
     * user-dismissed notification must never stop alerting/sending.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Single-flight gate for sends. Initial, precise and SAFE sends wait for
     * the lock; the periodic update uses tryLock and is skipped while another
     * send is in flight.
     */
    private val sendLock = Mutex()

    /** Live alert-session job. */
    private var session: Job? = null

    private val activeStore by lazy { ActiveAlertStore(this) }

    override fun onCreate() {
        super.onCreate()
        ServerConfig.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // This must run before anything else, even on the abort paths. A start through
            // startForegroundService obliges the service to call startForeground promptly, and it
            // also sets runningAsShortService, which decides the return value below.
            goForeground()
        } catch (e: Exception) {
            // Foreground start not allowed right now. The active alert stays
            // persisted in ActiveAlertStore, so a later START/RESUME can pick it up.
            Log.w(TAG, "Cannot start foreground; stopping and leaving the stored alert for resume", e)
            stopSelf()
            return START_NOT_STICKY
        }

        val action = intent?.action

        // The profile is loaded on every command, so a missing profile aborts every action, SAFE
        // included.
        val profile = ProfileStore(this).load()
        if (profile == null) { abort(); return START_NOT_STICKY }
        this.profile = profile

        when (action) {
            ACTION_START -> {
                // An unknown or missing type name resolves to null and aborts.
                val type = intent?.getStringExtra(EXTRA_TYPE)
                    ?.let { name -> AlertType.values().firstOrNull { it.name == name } }
                if (type == null) {
                    abort()
                } else {
                    handleStart(type)
                }
            }
            ACTION_RESUME -> {
                handleResume()
            }
            ACTION_SAFE -> {
                handleSafe()
            }
            // A sticky restart comes in with a null intent: resume what the store remembers.
            null -> {
                handleResume()
            }
            else -> {
                abort()
            }
        }

        // A short-service start is not restarted by the system after the process is killed.
        return if (runningAsShortService) START_NOT_STICKY else START_STICKY
    }

    /**
     * Nothing to run: reset the alert state, forget the remembered alert,
     * drop the foreground notification and stop.
     */
    private fun abort() {
        AlertRepository.update { AlertState() }
        activeStore.clear()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Called by the system when the foreground service hits its time limit
     * (e.g. a short service). The alert stays remembered; only the stop time
     * is recorded.
     */
    override fun onTimeout(startId: Int) {
        val stoppedAt = System.currentTimeMillis()
        AlertRepository.update { state ->
            // Keep `active` and the remembered alert: a timeout is a service
            // lifecycle limit, not explicit safety.
            if (state.active) state.copy(liveSharingStoppedAtMillis = stoppedAt) else state
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // This overload carries the service type and is routed to the same handling as the
        // single-argument one.
        onTimeout(startId)
    }

    /**
     * Tears down only on the "I'm safe" action or an explicit [abort] — never on
     * notification dismissal. If the process is killed instead, START_STICKY
     * restarts us with a null intent and the alert is re-adopted there.
     */
    override fun onDestroy() {
        // Cancelling the scope also cancels any session and SAFE job still running.
        scope.cancel()
        super.onDestroy()
    }

    private fun handleStart(type: AlertType) {
        // A SAFE send is in flight: don't cancel it or start anything on top.
        if (safeJob?.isActive == true) return

        session?.cancel()
        // A fresh start clears any earlier failed SAFE.
        safeFailed = false

        // An already active state keeps its start time; the type is replaced.
        val adopting = AlertRepository.state.value.active
        val now = System.currentTimeMillis()
        val startedAt = when {
            // An adopted state without a start time falls back to now.
            adopting -> AlertRepository.state.value.startedAtMillis ?: now
            else -> now
        }
        if (!adopting) {
            // Stale fix from a previously finished alert must not be sent with a new one.
            latestFix = null
        }

        // Persist before updating UI state, so a process death leaves a
        // resumable anchor behind.
        activeStore.save(ActiveAlertStore.Active(type, startedAt))
        AlertRepository.update { state ->
            if (adopting) state.copy(active = true, type = type, lastError = null, startedAtMillis = startedAt)
            else AlertState(active = true, type = type, startedAtMillis = startedAt)
        }
        session = scope.launch { runSession(type) }
    }

    /**
     * Resumes the remembered alert (sticky restart or an explicit RESUME)
     * without re-sending the initial alert. With nothing remembered the
     * service aborts.
     */
    private fun handleResume() {
        val stored = activeStore.load() ?: run {
            // Nothing to resume.
            abort()
            return
        }
        // A living session or SAFE job must not get a duplicate session
        // launched on top of it.
        val live = safeJob?.isActive == true || session?.isActive == true
        if (!live) {
            adopt(stored)
            // The session is relaunched without announce, so the initial alert isn't repeated on
            // resume.
            session = scope.launch { runSession(stored.type, announce = false) }
        }
    }

    private fun adopt(stored: ActiveAlertStore.Active) {
        // An active state keeps its own type and start time; only an inactive one is rebuilt from
        // the stored alert.
        if (AlertRepository.state.value.active) return
        AlertRepository.update { AlertState(active = true, type = stored.type, startedAtMillis = stored.startedAtMillis) }
    }

    /**
     * One alert session: send the activation alert now, then — once decent GPS
     * is in hand — a single precise update, then continuous location resends
     * every [UPDATE_INTERVAL_MS]. Runs until cancelled.
     *
     * [announce] is false for RESUME and for the session restarted after a
     * failed SAFE: the initial alert is not re-sent and no precise update is
     * sent, only periodic updates.
     */
    internal suspend fun runSession(type: AlertType, announce: Boolean = true) = coroutineScope {
        // A new session supersedes any stop timestamp from an earlier timed-out one.
        AlertRepository.update { it.copy(liveSharingStoppedAtMillis = null) }

        val source = LocationSource(this@SosService)
        // Seed from the cached fix; `?:` keeps a fix that is already set
        // when no cached one is available.
        latestFix = source.lastKnown() ?: latestFix
        refreshLocationIssue(source)

        // This is sent before the permission check, so the initial alert goes out even when there
        // is no location tracking.
        if (announce) { launch { send(AlertKind.INITIAL, type) } }

        if (!source.hasPermission()) {
            // Without location permission there is no tracking and no periodic
            // updates; the UI shows the location issue.
            return@coroutineScope
        }

        launch {
            // When not announcing, this starts as done, so a resumed session never sends a PRECISE
            // update.
            var preciseDone = !announce
            source.updates().collect { fix ->
                latestFix = fix
                // A null accuracy counts as Float.MAX_VALUE, so it qualifies only through the GPS
                // provider. For example, a 35 m fix from any provider counts as precise, while an
                // 80 m network fix does not.
                if (!preciseDone && ((fix.accuracyM ?: Float.MAX_VALUE) <= PRECISE_ACCURACY_M
                    || fix.provider == android.location.LocationManager.GPS_PROVIDER)) {
                    preciseDone = true
                    // This is launched rather than called, so the collector keeps storing fixes
                    // while the PRECISE send waits for sendLock.
                    launch { send(AlertKind.PRECISE, type) }
                }
            }
        }

        // Periodic resend cadence. Runs independently of the location flow, so a
        // stalled GPS stream doesn't stop updates (they carry the last known fix).
        while (true) {
            delay(UPDATE_INTERVAL_MS)
            // Each tick launches its send instead of awaiting it, so a slow send doesn't stretch
            // the 30 s cadence. Overlapping ticks are dropped by tryLock in send.
            launch { send(AlertKind.UPDATE, type) }
        }
    }

    /**
     * Re-read location permission/services state and publish it, so the UI
     * reflects the current location issue.
     */
    private fun refreshLocationIssue(source: LocationSource): LocationIssue? {
        val issue = when {
            !source.hasPermission() -> LocationIssue.NO_PERMISSION
            !source.servicesEnabled() -> LocationIssue.SERVICES_OFF
            else -> null
        }
        AlertRepository.update { it.copy(locationIssue = issue) }
        return issue
    }

    private fun handleSafe() {
        // One SAFE outcome wins: swallow a second tap instead of launching
        // parallel attempts.
        if (safeJob?.isActive == true) return
        // Without a type in the current state, the persisted alert's type is used.
        val stored = activeStore.load()
        // The live state's type wins over the stored one.
        val sessionType = AlertRepository.state.value.type ?: stored?.type
        stored?.let(::adopt)
        // The session is captured before launching, because the failure path below reassigns
        // session to a new job.
        val running = session
        safeJob = scope.launch {
            // The session is cancelled and joined before SAFE goes out, so no INITIAL, PRECISE or
            // UPDATE from it can be sent after the SAFE message.
            running?.cancelAndJoin()
            if (sessionType != null) {
                val result = send(AlertKind.SAFE, sessionType)
                if (!result.isSuccess) {
                    // Couldn't confirm "safe" to responders: keep sharing, and
                    // resume updates (the cancelled session is gone) so the user
                    // stays visible.
                    safeFailed = true
                    // This is launched in scope, not as a child of safeJob, so it keeps running
                    // after this job returns.
                    session = scope.launch { runSession(sessionType, announce = false) }
                    return@launch
                }
            }
            // SAFE delivered, or no alert type to send it for: stop.
            activeStore.clear()
            // Only `active` is cleared; the last status, kind and fix stay for the UI.
            AlertRepository.update { it.copy(active = false) }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private suspend fun send(kind: AlertKind, type: AlertType): Result<Unit> {
        // Initial, precise and SAFE sends wait until any in-flight send clears.
        if (kind != AlertKind.UPDATE) return sendLock.withLock { sendLocked(kind, type) }
        // Periodic updates are best-effort: skip if a send is in flight.
        if (!sendLock.tryLock()) return Result.success(Unit) // next one follows in 30s
        // Unlocking in finally also releases the lock when the coroutine is cancelled mid-send.
        // Otherwise every later send would block or be skipped.
        try { return sendLocked(kind, type) } finally { sendLock.unlock() }
    }

    private suspend fun sendLocked(kind: AlertKind, type: AlertType): Result<Unit> {
        val fix = latestFix
        // Recomputed per message so a message without a fix carries the
        // current reason.
        val locationIssue = refreshLocationIssue(LocationSource(this@SosService))
        val noFixReason = if (fix == null) locationIssue?.reason else null
        if (safeFailed && kind != AlertKind.SAFE) {
            // After a failed SAFE, keep sending without touching the send
            // status or the error: the failed SAFE's error stays on screen.
            return sendQuietly(kind, type, fix, noFixReason)
        }
        // A send without a fix keeps the previously shown fix.
        AlertRepository.update { it.copy(status = SendStatus.SENDING, lastFix = fix ?: it.lastFix) }
        val now = System.currentTimeMillis()
        val message = AlertMessageBuilder.build(kind, type, profile, fix, now, ZoneId.systemDefault(), noFixReason)
        val result = NtfyClient.post(message) { attempt, maxAttempts, err ->
            val msg = err.message?.takeUnless { it.isBlank() } ?: err.javaClass.simpleName
            // With attempt 1 and maxAttempts 3 this shows "msg — retrying (2/3)". When attempt
            // reaches maxAttempts, only the bare message is shown.
            val shown = if (attempt < maxAttempts) "$msg — retrying (${attempt + 1}/$maxAttempts)" else msg
            AlertRepository.update { it.copy(status = SendStatus.FAILED, lastKind = kind, lastError = shown) }
        }
        if (result.isSuccess) {
            AlertRepository.update { it.copy(status = SendStatus.SENT, lastKind = kind, lastSentAtMillis = now, lastError = null) }
        }
        // FAILED state and error were already set by the callback for the final
        // attempt, so the UI shows the failure either way.
        return result
    }

    /**
     * Sends a message without touching the send status or error; on success
     * only the sent time and last fix are updated.
     */
    private suspend fun sendQuietly(kind: AlertKind, type: AlertType, fix: Fix?, noFixReason: String?): Result<Unit> {
        val now = System.currentTimeMillis()
        val message = AlertMessageBuilder.build(kind, type, profile, fix, now, ZoneId.systemDefault(), noFixReason)
        val result = NtfyClient.post(message) { _, _, _ -> } // ignore retry progress
        if (result.isSuccess) {
            AlertRepository.update { it.copy(lastSentAtMillis = now, lastFix = fix ?: it.lastFix) }
        }
        return result
    }

    private fun goForeground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Active SOS alert", NotificationManager.IMPORTANCE_LOW)
        )

        // The request codes 0 and 1 keep these two PendingIntents distinct. FLAG_IMMUTABLE is
        // required for PendingIntents on API 31 and above.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val safe = PendingIntent.getService(
            this, 1,
            Intent(this, SosService::class.java).setAction(ACTION_SAFE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Decides both the notification text and the foreground service type.
        val hasLocationPermission = LocationSource(this).hasPermission()

        // Monochrome status-bar icon for the small icon.
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_sos)
            .setContentTitle("SOS alert active")
            .setContentText(
                if (hasLocationPermission) "Sharing your location every 30 s"
                else "Location permission not granted — location is not being shared"
            )
            .setOngoing(true)
            .setContentIntent(openApp)
            .addAction(Notification.Action.Builder(null, "I'm safe — stop sharing", safe).build())
            .build()

        // On API 34+ a location-typed foreground service needs the location
        // permission; without it, start as a short service instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !hasLocationPermission) {
            runningAsShortService = true
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ACTION_RESUME = "africa.cloaf.sos.action.RESUME"
        private const val ACTION_SAFE = "africa.cloaf.sos.action.SAFE"
        private const val ACTION_START = "africa.cloaf.sos.action.START"
        private const val CHANNEL_ID = "sos_active"
        private const val EXTRA_TYPE = "type"
        private const val NOTIFICATION_ID = 1
        /**
         * A fix reported within 50 m triggers the one PRECISE update.
         */
        private const val PRECISE_ACCURACY_M = 50.0f
        private const val TAG = "SosService"
        /**
         * The notification text says "every 30 s", so that text must change along with this value.
         */
        private const val UPDATE_INTERVAL_MS = 30_000L

        fun start(context: Context, type: AlertType) {
            val intent = Intent(context, SosService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_TYPE, type.name)
            context.startForegroundService(intent)
        }

        /**
         * Re-launches the service for a remembered alert when the in-memory
         * state is not active (e.g. after the previous process was killed).
         */
        fun resumeIfActive(context: Context) {
            // In-memory state that is already active means a live service owns the alert, so
            // nothing is relaunched.
            if (AlertRepository.state.value.active) return
            val stored = ActiveAlertStore(context).load() ?: return
            // The state is marked active before the service starts, so the UI shows the alert at
            // once. The service's adopt then sees it active and leaves it alone.
            AlertRepository.update {
                AlertState(active = true, type = stored.type, startedAtMillis = stored.startedAtMillis)
            }
            context.startForegroundService(
                Intent(context, SosService::class.java).setAction(ACTION_RESUME)
            )
        }

        fun stopSafe(context: Context) {
            context.startForegroundService(
                Intent(context, SosService::class.java).setAction(ACTION_SAFE)
            )
        }
    }
}
