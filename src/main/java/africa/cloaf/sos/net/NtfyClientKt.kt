package africa.cloaf.sos.net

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
