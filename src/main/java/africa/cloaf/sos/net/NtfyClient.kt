package africa.cloaf.sos.net

import africa.cloaf.sos.BuildConfig
import africa.cloaf.sos.domain.NtfyMessage
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Sends the alert to the ntfy server as a plain-text POST. The message headers
 * are sent as HTTP headers.
 */
object NtfyClient {
    private const val TAG = "NtfyClient"
    private const val TIMEOUT_MS = 10_000          // connect and read timeout each
    // Waits before the 2nd, 3rd and 4th attempt; linear, not exponential.
    private val RETRY_DELAYS_MS = longArrayOf(2_000, 5_000, 10_000)
    private const val MAX_ERROR_BODY = 300

    /**
     * Up to four attempts with the delays above; every failure retries except an
     * [HttpStatusException] that is not retryable.
     *
     * On failure the server config is refreshed, and if that yields a different
     * URL one fresh attempt is made against it.
     *
     * @param onAttemptFailed called after each failed attempt (1-based) with the
     *   total number of attempts and the error.
     */
    suspend fun post(
        msg: NtfyMessage,
        onAttemptFailed: (attempt: Int, of: Int, error: Throwable) -> Unit = { _, _, _ -> }
    ): Result<Unit> {
        ServerConfig.refreshIfStale()
        val firstUrl = ServerConfig.currentUrl()
        var result = attempt(msg, RETRY_DELAYS_MS, onAttemptFailed)
        if (result.isSuccess) return result
        // Only a refresh that changes the URL earns another try, and that try is a single attempt
        // with no delay, reported to the callback as attempt 1 of 1.
        if (ServerConfig.refreshAfterFailure() && ServerConfig.currentUrl() != firstUrl) {
            result = attempt(msg, longArrayOf(), onAttemptFailed)
        }
        return result
    }

    private suspend fun attempt(
        msg: NtfyMessage,
        delaysMs: LongArray,
        onAttemptFailed: (attempt: Int, of: Int, error: Throwable) -> Unit
    ): Result<Unit> = withRetries(delaysMs, onAttemptFailed) {
        withContext(Dispatchers.IO) { postOnce(msg) }
    }

    /** Runs [block] up to `delaysMs.size + 1` times, waiting the given delays between attempts. */
    internal suspend fun withRetries(
        delaysMs: LongArray,
        onAttemptFailed: (Int, Int, Throwable) -> Unit,
        block: suspend () -> Unit
    ): Result<Unit> {
        // Never returned, since maxAttempts is at least 1 and the loop runs at least once.
        var lastError: Throwable = IOException("no attempt made")
        val maxAttempts = delaysMs.size + 1
        for (attempt in 1..maxAttempts) {
            // Attempt n waits delaysMs[n - 2], so attempts 2, 3 and 4 wait 2 s, 5 s and 10 s, 17 s
            // in all besides the timeouts.
            if (attempt > 1) delay(delaysMs[attempt - 2])
            try {
                block()
                return Result.success(Unit)
            } catch (e: CancellationException) {
                throw e                     // cancellation is never retried
            } catch (e: Exception) {
                lastError = e
                // Any error that is not an HTTP status, such as a timeout or an IOException from
                // responseCode, is always retried.
                val retryable = e !is HttpStatusException || e.retryable
                // An error that is not retried makes this attempt the last one, so the callback
                // does not announce a retry that never comes.
                onAttemptFailed(attempt, if (retryable) maxAttempts else attempt, e)
                if (!retryable || attempt == maxAttempts) break
            }
        }
        return Result.failure(lastError)
    }

    private fun readErrorBody(conn: HttpURLConnection): String {
        return try {
            val stream = conn.errorStream ?: return ""
            stream.use { input ->
                val buffer = ByteArray(MAX_ERROR_BODY)
                var read = 0
                // One read may return fewer bytes than asked, so keep reading until 300 bytes or
                // end of stream.
                while (read < MAX_ERROR_BODY) {
                    val n = input.read(buffer, read, MAX_ERROR_BODY - read)
                    if (n < 0) break
                    read += n
                }
                String(buffer, 0, read, Charsets.UTF_8)
                    .filterNot { it.isISOControl() }
                    .trim()
            }
        } catch (e: IOException) {
            ""
        }
    }

    private fun postOnce(msg: NtfyMessage) {
        // The URL is read on every attempt, so the fallback pass uses the refreshed one.
        val conn = URL(ServerConfig.currentUrl()).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                // Topic access token, sent as Authorization header when one is produced.
                authorizationHeader(BuildConfig.NTFY_TOKEN)?.let {
                    setRequestProperty("Authorization", it)
                }
                // Applied last, so a message header of the same name replaces Content-Type or
                // Authorization.
                msg.headers.forEach { (name, value) -> setRequestProperty(name, value) }
            }
            val bytes = msg.body.toByteArray(Charsets.UTF_8)
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.outputStream.use { it.write(bytes) }

            val code = conn.responseCode
            if (code !in 200..299) {
                val body = readErrorBody(conn)
                Log.w(TAG, "ntfy rejected the alert: HTTP $code: $body")
                throw HttpStatusException(code, summarizeHttpError(code, body))
            }
        } finally {
            conn.disconnect()
        }
    }
}

/**
 * The bearer credential for an ntfy request in the right wire format, or null
 * for an anonymous send ([token] unset or blank).
 *
 * @param token the configured token value.
 * @return the `Authorization` header value, or null for an anonymous send.
 */
fun authorizationHeader(token: String?): String? =
    token?.trim()?.takeIf { it.isNotEmpty() }?.let { "Bearer $it" }

// ----------------------------------------------------------------------------
// ntfy HTTP helpers.
// ----------------------------------------------------------------------------

/** Upper bound for any user-visible error summary. */
private const val MAX_SUMMARY = 80

/**
 * The `error` field of ntfy's JSON error body, e.g.
 * `{"code":N,"http":S,"error":"…","link":"…"}`. Capture group 1 holds the raw
 * (still-escaped) string contents.
 */
private val ERROR_FIELD = Regex(""""error"\s*:\s*"((?:[^"\\]|\\.)*)"""")

/**
 * Condense one failed ntfy HTTP response into a single short line:
 * `HTTP <code>: <snippet>`.
 *
 * The snippet is the body's `error` field when one is found; otherwise the body as
 * received. It is trimmed and ellipsised past [MAX_SUMMARY] characters. A blank snippet
 * yields `HTTP <code>` alone.
 */
fun summarizeHttpError(code: Int, body: String): String {
    // Only the \" and \\ escapes are undone; any other escape stays as received.
    val fromError = ERROR_FIELD.find(body)
        ?.groupValues?.get(1)
        ?.replace("\\\"", "\"")
        ?.replace("\\\\", "\\")
    // A present but blank error field does not fall back to the body, so it yields the bare "HTTP
    // <code>".
    val snippet = (fromError ?: body).trim()
    if (snippet.isEmpty()) return "HTTP $code"
    val shortSnippet = if (snippet.length > MAX_SUMMARY) {
        // Keeps the result to MAX_SUMMARY characters at most. A 100-character snippet becomes its
        // first 79 characters plus "…", 80 in all, and trimEnd can make it shorter.
        snippet.take(MAX_SUMMARY - 1).trimEnd() + "…"
    } else {
        snippet
    }
    return "HTTP $code: $shortSnippet"
}
