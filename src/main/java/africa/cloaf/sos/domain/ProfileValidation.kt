package africa.cloaf.sos.domain

/** Validation for the editable profile fields, kept pure so it is unit-testable. */
object ProfileValidation {
    /** Longest accepted name, in characters. */
    const val MAX_NAME_LENGTH = 60

    /**
     * Returns the cleaned display name, or null if [input] is not one.
     *
     * Rules, in order:
     *  - Reject any control character that is not whitespace.
     *  - Reject any CR/LF explicitly too: they are `Char.isWhitespace`, so the
     *    rule above would admit them, but they split the name across lines.
     *  - Trim and collapse internal runs of whitespace to a single space.
     *  - Reject blank and over-long names rather than truncating them.
     */
    fun cleanName(input: String): String? {
        // Reject before normalising so we never "clean" injected characters away.
        if (input.any { it.isISOControl() && !it.isWhitespace() }) return null
        if (input.any { it == '\r' || it == '\n' }) return null

        // "  Ann \t Lee " becomes "Ann Lee".
        val collapsed = input.trim().replace(Regex("\\s+"), " ")
        // The limit is checked after collapsing and counts UTF-16 chars, so "A    B" is 3 long and
        // one emoji may use 2.
        if (collapsed.isEmpty() || collapsed.length > MAX_NAME_LENGTH) return null
        return collapsed
    }
}
