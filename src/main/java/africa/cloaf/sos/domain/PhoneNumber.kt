package africa.cloaf.sos.domain

/**
 * Normalises a user-entered phone number for output.
 *
 * Format characters are dropped, space separators become plain spaces, and
 * control, line-separator and paragraph-separator characters are rejected.
 *
 * Returns null when a character is rejected, the result is longer than
 * [MAX_LENGTH], or it contains no ASCII digit.
 */
object PhoneNumber {
    /** Longest accepted result, in characters. */
    const val MAX_LENGTH = 30

    fun clean(raw: String): String? {
        // Capacity is only a size hint; the result is never longer than the trimmed input.
        val builder = StringBuilder(raw.trim().length)
        var i = 0
        val trimmed = raw.trim()
        while (i < trimmed.length) {
            val cp = Character.codePointAt(trimmed, i)
            i += Character.charCount(cp)
            // Classified per code point, so a surrogate pair is judged as one character.
            when (Character.getType(cp).toByte()) {
                // Invisible format characters are dropped silently.
                Character.FORMAT -> Unit
                // Any space separator, such as a no-break space, becomes an ASCII space.
                Character.SPACE_SEPARATOR -> builder.append(' ')
                Character.CONTROL,
                Character.LINE_SEPARATOR,
                Character.PARAGRAPH_SEPARATOR,
                -> return null
                else -> builder.appendCodePoint(cp)
            }
        }
        // Trimmed again because dropped format characters can leave spaces at either end.
        val result = builder.toString().trim()
        // Length is counted in UTF-16 chars of the cleaned result.
        if (result.length > MAX_LENGTH) return null
        // Only ASCII digits count; a number written solely in other digit scripts is rejected.
        if (result.none { it in '0'..'9' }) return null
        return result
    }
}
