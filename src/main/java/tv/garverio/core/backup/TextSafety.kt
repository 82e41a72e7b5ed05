package tv.garverio.core.backup

/**
 * Text that lands in a restore script, a manifest or a generated txt file goes
 * through here. Names reported by the TV are free-form, so we treat them as
 * hostile: they must never be able to end a shell word, escape a quoted
 * string, or smuggle a control character into a script. [ascii] keeps a name
 * human-readable; [shWord]/[shq]/[psq] keep it inert.
 */
object TextSafety {

    /** True if every char is printable ASCII (0x20–0x7E). */
    fun isPrintableAscii(s: String): Boolean = s.all { it.code in 0x20..0x7E }

    /**
     * Human-readable form for prose surfaces that legitimately show the name
     * back: anything outside printable ASCII becomes '?', runs of spaces
     * collapse, length is capped. Use this when the user should still
     * recognise "Family&Friends's_Sony".
     */
    fun ascii(s: String, maxChars: Int = 80): String {
        // Anything outside 0x20–0x7E, tabs and newlines included, becomes '?' rather than a space,
        // so "Tv\tRoom" reads "Tv?Room".
        val clean = s.map { c ->
            if (c.code in 0x20..0x7E) c else '?'
        }.joinToString("").replace(Regex(" {2,}"), " ").trim()
        // With maxChars 80, a 100-char name keeps 77 chars plus "...", so the result never exceeds maxChars.
        return if (clean.length <= maxChars) clean else clean.take(maxChars - 3).trimEnd() + "..."
    }

    /**
     * One line only — for values that must never be able to start a new line.
     * Control characters and line/paragraph separators become spaces, other
     * characters are kept, whitespace runs collapse, length is capped.
     */
    fun oneLine(s: String, maxChars: Int = 80): String {
        val flat = s.map { c ->
            if (!c.isISOControl() && c != '\u2028' && c != '\u2029') c else ' '
        }.joinToString("")
        // Newlines were already turned into spaces, so "a\n\nb" ends up as "a b".
        val clean = flat.replace(Regex("\\s{2,}"), " ").trim()
        return if (clean.length <= maxChars) clean else clean.take(maxChars - 3).trimEnd() + "..."
    }

    /**
     * POSIX-sh single-quoted form. Single quotes cannot contain an escaped
     * single quote, so the only escape is `'\''`: close the quote, emit a
     * literal quote, reopen. No other character is special inside single
     * quotes, which is what makes this airtight for any input.
     */
    fun shq(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /**
     * Double-quoted form for printable ASCII. $ ` \ " ! are special inside
     * double quotes, so any input with one of them falls back to [shq].
     */
    fun shWord(s: String): String = when {
        // Non-ASCII input throws instead of falling back to shq, so pass names through ascii()
        // first.
        !isPrintableAscii(s) -> throw IllegalArgumentException("not printable ASCII")
        s.any { it == '$' || it == '`' || it == '\\' || it == '"' || it == '!' } -> shq(s)
        else -> "\"" + s + "\""
    }

    /** PowerShell single-quoted form: a ' inside is written as ''. */
    fun psq(s: String): String {
        require(isPrintableAscii(s)) { "not printable ASCII" }
        // For example, it's becomes 'it''s'.
        return "'" + s.replace("'", "''") + "'"
    }
}
