/*
 * Tests the ntfy client's retry policy, its one-line summary of HTTP error bodies, and its bearer
 * header. attempts feeds withRetries a scripted list of outcomes and records each callback.
 * runTest's virtual clock measures the retry delays without real waiting.
 */
package africa.cloaf.sos.net

import java.io.IOException
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlinx-coroutines-android looks for Android's main looper.
@RunWith(RobolectricTestRunner::class)
class NtfyClientTest {
    private suspend fun attempts(vararg outcomes: Exception?): Pair<Result<Unit>, List<String>> {
        val calls = mutableListOf<String>()
        var next = 0
        // Three delays allow four attempts in all. The callback runs after each failed attempt
        // with that attempt's number and the planned total. A refusal that stops at once reports
        // 1/1.
        val result = NtfyClient.withRetries(longArrayOf(2_000, 5_000, 10_000), { n, of, _ -> calls += "$n/$of" }) {
            // Each attempt consumes the next scripted outcome: null succeeds, and an exception
            // fails that attempt.
            outcomes[next++]?.let { throw it }
        }
        return result to calls
    }

    @Test fun retriesNetworkServerAndRateLimitErrorsButNotRefusals() = runTest {
        val (recovered, calls) = attempts(IOException("timeout"), HttpStatusException(503, "HTTP 503"), null)
        assertTrue(recovered.isSuccess)
        assertEquals(listOf("1/4", "2/4"), calls)
        // Virtual time equals the first two delays, 2 000 + 5 000. The 10 000 ms delay is never
        // used because the third attempt succeeds.
        assertEquals(7_000, currentTime)

        val (refused, refusedCalls) = attempts(HttpStatusException(403, "HTTP 403: forbidden"))
        assertEquals("HTTP 403: forbidden", refused.exceptionOrNull()?.message)
        // A 403 is not retried, and its message comes back unchanged.
        assertEquals(listOf("1/1"), refusedCalls)

        // A 429 is retried like a 503. After four failures the result is a failure.
        val (exhausted, exhaustedCalls) = attempts(*Array(4) { HttpStatusException(429, "HTTP 429") })
        assertTrue(exhausted.isFailure)
        assertEquals(listOf("1/4", "2/4", "3/4", "4/4"), exhaustedCalls)
    }

    @Test fun httpErrorsAreSummarisedOnOneShortLine() {
        // A JSON body gives its error field, keeping escaped quotes, and plain text is trimmed. A
        // blank error or an empty body leaves just the status. Long text is cut to 79 characters
        // plus an ellipsis.
        assertEquals("HTTP 401: unauthorized \"x\"", summarizeHttpError(401, """{"code":40101,"http":401,"error":"unauthorized \"x\""}"""))
        assertEquals("HTTP 502: Bad Gateway", summarizeHttpError(502, "  Bad Gateway "))
        assertEquals("HTTP 400", summarizeHttpError(400, """{"error":" "}"""))
        assertEquals("HTTP 500", summarizeHttpError(500, ""))
        assertEquals("HTTP 500: " + "x".repeat(79) + "…", summarizeHttpError(500, "x".repeat(100)))
    }

    @Test fun tokenBecomesABearerHeaderUnlessBlank() {
        // The token is trimmed before the prefix is added; a blank or null token gives no header.
        assertEquals("Bearer tk_1", authorizationHeader(" tk_1 "))
        assertNull(authorizationHeader("  "))
        assertNull(authorizationHeader(null))
    }
}
