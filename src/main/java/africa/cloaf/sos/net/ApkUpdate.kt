/*
 * Downloads an update APK into app-private cache storage and checks it before anyone can install
 * it. offerIfNewer keeps an offer only when its version code is above the installed one.
 * downloadUpdate runs the blocking downloadVerified on the IO dispatcher and keeps its live
 * connection in an AtomicReference, so cancelling the coroutine can close the socket.
 * downloadVerified streams into a ".part" file, hashing and counting bytes as it goes, and renames
 * the file into place only after the SHA-256 matches. describeDownloadFailure turns the exceptions
 * and message texts that downloadVerified raises into instructions for the user.
 */
package africa.cloaf.sos.net

import africa.cloaf.sos.BuildConfig
import android.content.Context
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

/** Download cap. */
internal const val MAX_APK_BYTES = 150L * 1024 * 1024
/**
 * Used as both the connect timeout and the read timeout, so a stalled read gives up after 30
 * seconds.
 */
private const val APK_TIMEOUT_MS = 30_000

/**
 * The update on offer, but only if it is strictly newer than what is installed.
 */
internal fun offerIfNewer(latest: UpdateOffer?, installedVersionCode: Int): UpdateOffer? =
    latest?.takeIf { it.versionCode > installedVersionCode }

/** Fetch the update APK to private storage and make sure it is cancellable. */
internal suspend fun downloadUpdate(context: Context, offer: UpdateOffer): Result<File> =
    coroutineScope {
        // A fixed path, so each download replaces the APK left by the previous one.
        val dest = File(context.cacheDir, "updates/SOS.apk")
        // Written on the IO thread through onConnection and read by the cancellation handler,
        // hence the atomic holder.
        val activeConnection = AtomicReference<HttpURLConnection?>()
        try {
            async(Dispatchers.IO) {
                downloadVerified(
                    url = BuildConfig.APK_URL,
                    dest = dest,
                    expectedSha256 = offer.sha256,
                    maxBytes = MAX_APK_BYTES,
                    timeoutMs = APK_TIMEOUT_MS,
                    onConnection = activeConnection::set,
                    isCancelled = { !isActive },
                )
            }.await()
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation does not interrupt blocking I/O, so the connection is closed
            // here to end a read that may still be waiting.
            activeConnection.get()?.disconnect()
            throw cancelled
        }
    }

/** Why the download failed, in words the person running the phone can act on. */
internal fun describeDownloadFailure(e: Throwable): String = when {
    // The network exception types are checked first because they are also IOExceptions and would
    // otherwise reach the message checks below.
    e is UnknownHostException || e is SocketTimeoutException ||
    e is SSLException || e is ConnectException ->
        "SOS could not reach the update server. Check your internet connection, " +
            "then tap Retry."
    // Raised by downloadVerified when the hash does not match.
    e is SecurityException ->
        "The update could not be checked, so it was discarded. Tap Retry; if it " +
            "fails again, keep this version and tell the person who runs SOS."
    // Matches the "HTTP <code> from <url>" message thrown for any response other than 200.
    e is IOException && e.message?.startsWith("HTTP ") == true ->
        "The update server is not offering the update right now. Tap Retry in a while."
    // Both size-cap messages in downloadVerified contain "limit": the declared-length check and
    // the streaming check.
    e is IOException && e.message?.contains("limit") == true ->
        "The update file is far bigger than it should be, so it was not downloaded. " +
            "Tell the person who runs SOS."
    e is IOException && e.message?.contains("empty") == true ->
        "The update server sent an empty file. Tap Retry in a while."
    else ->
        "The update download stopped before it finished. Check your internet " +
            "connection, then tap Retry."
}

/**
 * Download [url] to [dest], rejecting oversized responses and hash mismatches, and
 * moving the file into place only once its SHA-256 matches [expectedSha256].
 */
internal fun downloadVerified(
    url: String,
    dest: File,
    expectedSha256: String,
    maxBytes: Long,
    timeoutMs: Int,
    onConnection: (HttpURLConnection) -> Unit = {},
    isCancelled: () -> Boolean = { false },
): Result<File> {
    // For a dest of SOS.apk this is SOS.apk.part in the same directory.
    val partial = File(dest.parentFile, "${dest.name}.part")
    return try {
        dest.parentFile?.mkdirs()
        // Removes any earlier copy, so a failed run never leaves an old APK at dest.
        dest.delete()
        var conn: HttpURLConnection? = null
        try {
            // The connection is handed over before it is configured, so a cancel can close it even
            // while it is still connecting.
            conn = (URL(url).openConnection() as HttpURLConnection).also(onConnection)
            conn.apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                // Redirects are not followed.
                instanceFollowRedirects = false
            }
            // responseCode is the call that connects and blocks, so cancellation is checked before
            // it.
            if (isCancelled()) throw CancellationException("update download cancelled")
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code from $url")
            // This is -1 when the server sends no length, which passes this check; the running
            // total below still enforces the cap.
            val declared = conn.contentLengthLong
            if (declared > maxBytes) {
                // Stop before writing a single byte.
                throw IOException("update is $declared bytes; the limit is $maxBytes")
            }

            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            conn.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        if (isCancelled()) throw CancellationException("update download cancelled")
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // With the 150 MiB cap, the limit is 157,286,400 bytes; the chunk that
                        // takes the total past it is rejected before it is hashed or written.
                        if (total > maxBytes) {
                            throw IOException("update is larger than the $maxBytes byte limit")
                        }
                        digest.update(buf, 0, n)
                        output.write(buf, 0, n)
                    }
                }
            }
            if (total == 0L) throw IOException("update download from $url was empty")
            // Gives 64 lowercase hex characters, and the comparison below is exact, so
            // expectedSha256 must use the same form.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            conn.disconnect()
            // Cleared so the finally block does not disconnect a second time.
            conn = null
            if (actual != expectedSha256) {
                throw SecurityException(
                    "downloaded update has SHA-256 $actual but the signed config expects " +
                        "$expectedSha256; it was discarded",
                )
            }
            // renameTo reports failure by returning false instead of throwing.
            if (!partial.renameTo(dest)) {
                throw IOException("could not move the verified update into ${dest.path}")
            }
            Result.success(dest)
        } finally {
            conn?.disconnect()
        }
    } catch (e: Exception) {
        // Every failure, including a CancellationException, removes both files and is returned as
        // a failure value instead of being thrown.
        partial.delete()
        dest.delete()
        Result.failure(e)
    }
}
