package africa.cloaf.sos.net

import africa.cloaf.sos.BuildConfig
import africa.cloaf.sos.data.ServerConfigStore
import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.PublicKey
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the relay server's URL current without app updates, from a signed config
 * fetched from the server.
 *
 * A check waits at most [SPLASH_BUDGET_MS] at launch and [SEND_BUDGET_MS] around a
 * send; the fetch itself may still finish in the background. When the server serves
 * no valid signed config, the last stored one is kept.
 */
object ServerConfig {

    private const val TAG = "ServerConfig"

    /** The signed config endpoint. */
    private const val CONFIG_URL = BuildConfig.CONFIG_URL

    /** The ntfy topic URL used while no stored config supplies one. */
    private const val DEFAULT_NTFY_URL = BuildConfig.NTFY_URL

    /** How long the launch check may hold up the splash screen. */
    const val SPLASH_BUDGET_MS = 2_000L

    /** How long a check may hold up sending an SOS. */
    private const val SEND_BUDGET_MS = 1_500L

    /**
     * If the last check is this old, the next send makes a new check first. (6h)
     */
    private const val STALE_AFTER_MS = 6L * 60 * 60 * 1000

    /**
     * Volatile so a store created under the lock is seen by threads that read it without locking.
     */
    @Volatile
    private var store: ServerConfigStore? = null
    /**
     * With SupervisorJob, one failed fetch does not cancel the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Guards creating the store and applying a fetched config. */
    private val lock = Any()

    /** The config-signing public key. */
    private val publicKey: PublicKey by lazy {
        publicKeyFromBase64(
            BuildConfig.CONFIG_PUBLIC_KEY
        )
    }

    /** Creates the store once; later calls do nothing. */
    fun init(context: Context) {
        if (store == null) synchronized(lock) {
            if (store == null) store = ServerConfigStore(context.applicationContext)
        }
    }

    /** The ntfy topic URL to deliver SOS to. */
    fun currentUrl(): String =
        store?.load()?.ntfyUrl ?: DEFAULT_NTFY_URL

    /**
     * An offer for the latest recorded build if it is newer than this one, or null.
     */
    fun updateOffer(context: Context): UpdateOffer? {
        init(context)
        return offerIfNewer(store?.latest(), BuildConfig.VERSION_CODE) // this build's version code
    }

    /**
     * Always fetch once, waiting at most the splash budget:
     * the fetch may complete in the background for a future send.
     */
    suspend fun refreshOnLaunch() = refresh(SPLASH_BUDGET_MS)

    /**
     * Fetch when the last check is older than [STALE_AFTER_MS].
     */
    suspend fun refreshIfStale() {
        // Before init, no check is made and the send is not delayed.
        val s = store ?: return
        if (System.currentTimeMillis() - s.lastCheckMillis() > STALE_AFTER_MS) {
            refresh(SEND_BUDGET_MS)
        }
    }

    /**
     * Fetch the config again after a delivery failed.
     *
     * @return whether the URL changed, so a resend may be worth it.
     */
    suspend fun refreshAfterFailure(): Boolean {
        val before = currentUrl()
        refresh(SEND_BUDGET_MS)
        // A newer config with the same URL returns false.
        return currentUrl() != before
    }

    /** Starts a fetch in the background and waits for it at most [budgetMs]. */
    private suspend fun refresh(budgetMs: Long) {
        val s = store ?: return
        // The check time is recorded before fetching, so a failed or slow fetch still counts, and
        // sends are not held up again until STALE_AFTER_MS passes.
        s.setLastCheckMillis(System.currentTimeMillis())
        val done = CompletableDeferred<Unit>()
        scope.launch {
            try {
                // timeoutMs limits each connect and read separately, so a fetch can outlast the
                // budget; running it in scope lets it finish anyway.
                fetchAndApply(s, budgetMs.toInt())
            } finally {
                // Completing in finally releases the waiter as soon as the fetch ends, even if
                // applying throws.
                done.complete(Unit)
            }
        }
        // On timeout only the wait ends; the launched fetch keeps running and applies its result
        // later.
        withTimeoutOrNull(budgetMs) { done.await() }
    }

    /**
     * Fetch one signed config and apply it according to its version.
     */
    internal fun fetchAndApply(s: ServerConfigStore, timeoutMs: Int) {
        val config = try {
            verifyConfig(download(CONFIG_URL, timeoutMs, maxBytes = MAX_CONFIG_BYTES), publicKey).getOrThrow()
        } catch (e: Throwable) {
            Log.w(TAG, "config check failed, keeping the current server: " + e.javaClass.simpleName + ": " + e.message)
            return
        }
        // The version comparison and the save share the lock, so two overlapping fetches cannot
        // both pass the check and let the older config overwrite the newer.
        synchronized(lock) {
            // A missing stored config counts as version 0.
            when (versionAction(config.version, s.load()?.version ?: 0L)) {
                VersionAction.REJECT -> Log.w(TAG, "config version ${config.version} is older than the stored one; ignored")
                VersionAction.RECORD_LATEST -> s.saveLatest(config)
                VersionAction.STORE_ALL -> {
                    s.save(config)
                    Log.i(TAG, "server config updated to version ${config.version}")
                }
            }
        }
    }

    private fun download(url: String, timeoutMs: Int, maxBytes: Int): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            // A redirect is not followed; its 3xx code fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code from $url")
            return connection.inputStream.use { input ->
                val buffer = ByteArray(maxBytes + 1) // one byte of slack = "too big"
                var total = 0
                // A single read may return fewer bytes, so reading loops until the buffer is full
                // or the stream ends.
                while (total < buffer.size) {
                    val read = input.read(buffer, total, buffer.size - total)
                    if (read < 0) break
                    total += read
                }
                buffer.copyOf(total) // may be one byte over maxBytes
            }
        } finally {
            connection.disconnect()
        }
    }
}
