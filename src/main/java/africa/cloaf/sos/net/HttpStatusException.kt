package africa.cloaf.sos.net

import java.io.IOException

/** A failed HTTP request, with the status preserved for callers that need to choose a
 * recovery (for example, retrying a server problem versus surfacing a request error). */
internal class HttpStatusException(val code: Int, message: String) : IOException(message) {
    /**
     * Server errors and 429 are worth retrying; other codes are not.
     */
    val retryable: Boolean
        get() = code >= 500 || code == 429
}
