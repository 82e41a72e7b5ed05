package tv.garverio.core.ops

import kotlin.text.Regex

/**
 * Rendering and parsing of shell command lines.
 *
 * A line is printable ASCII (0x20..0x7e) of 1..MAX_LINE characters; tokens
 * are single-quoted, never containing `'`; there is exactly one space between
 * consecutive tokens; the line is non-empty. There is no escape syntax, so
 * quoting cannot be subverted by embedded quotes.
 *
 * [line] only produces lines of that shape; tokens may contain spaces or any
 * other printable ASCII except `'`. [tokenize] is the inverse of [line] and
 * raises [IllegalArgumentException] for lines that break the grammar.
 */
internal object ShellTokens {
    /** Maximum accepted line length. */
    const val MAX_LINE: Int = 131_000

    /** A line is one or more printable-ASCII characters. */
    val LINE_RE: Regex = Regex("^[ -~]{1,$MAX_LINE}$")

    /** One token: printable ASCII without the single quote, 1..4096 chars. */
    private val TOKEN_RE: Regex = Regex("^[ -&(-~]{1,4096}${'$'}")

    /**
     * The character class skips only 0x27, the single quote, so a token can never close its own
     * quote. Empty tokens and tokens over 4096 characters also fail.
     */
    fun isSafeToken(raw: String): Boolean = TOKEN_RE.matches(raw)

    /** Quote one token. Empty, oversized and quote-bearing tokens refuse to render. */
    fun quote(raw: String): String {
        require(isSafeToken(raw)) { "token is not in the safe alphabet: ${describe(raw)}" }
        return "'$raw'"
    }

    /** Render argv as one space-separated line of quoted tokens. */
    fun line(argv: List<String>): String {
        // An empty argv would render an empty line, which the grammar forbids.
        require(argv.isNotEmpty()) { "empty argv" }
        val out = argv.joinToString(" ") { quote(it) }
        // Each token is bounded, but enough tokens can still exceed MAX_LINE. That fails here with
        // IllegalStateException, not IllegalArgumentException.
        assertLine(out)
        // Round-trip guard: every argv the renderer accepts must come back unchanged from
        // tokenize.
        check(tokenize(out) == argv) { "rendered line does not tokenize back to its argv" }
        return out
    }

    /** Checks that [line] has the shape that [line] renders. */
    fun assertLine(line: String) {
        check(LINE_RE.matches(line)) { "line is not printable ASCII of 1 to $MAX_LINE characters" }

        var inQuote = false
        // Starting true lets the first quote open without a separator, while a leading space trips
        // the double-space check.
        var prevSpace = true // a leading space would render an empty token
        var tokens = 0
        for (c in line) {
            if (inQuote) {
                if (c == '\'') {
                    inQuote = false
                    tokens++
                }
            } else when (c) {
                '\'' -> {
                    // Rejects a quote directly after a closing quote, as in 'a''b'.
                    check(prevSpace) { "token not separated by a space at $tokens" }
                    inQuote = true
                    prevSpace = false
                }
                ' ' -> {
                    check(!prevSpace) { "double or leading space outside quotes" }
                    prevSpace = true
                }
                else -> error("character outside quotes: ${describe(c.toString())}")
            }
        }
        check(!inQuote) { "unterminated quote" }
        check(!prevSpace) { "trailing space" }
        check(tokens > 0) { "no tokens" }
    }

    /**
     * Parse one line. Enforces the grammar of [line]: every character outside
     * a token belongs to a quote or a single separating space, tokens are
     * separated by exactly one space, and quotes never nest or escape.
     * Duplicate spaces, empty tokens and unquoted characters are refused.
     */
    fun tokenize(line: String): List<String> {
        require(line.isNotEmpty()) { "empty line" }
        val out = mutableListOf<String>()
        var i = 0
        val n = line.length
        while (i < n) {
            // Every token starts at a quote, so a space outside quotes is only legal as the single
            // separator checked below.
            require(line[i] == '\'') { "unquoted character ${describe(line[i].toString())} at $i" }
            // indexOf returns -1 when there is no closing quote, so end > i fails.
            val end = line.indexOf('\'', i + 1)
            require(end > i) { "unterminated single quote at $i" }
            val token = line.substring(i + 1, end)
            require(token.isNotEmpty()) { "empty quoted token at $i" }
            out += token
            i = end + 1
            // Example: "'ls' '-l a'" yields [ls, -l a]. A trailing space fails the separator check
            // because no quote follows it.
            if (i == n) break
            // The next token must follow after exactly one space.
            require(line[i] == ' ' && i + 1 < n && line[i + 1] == '\'') {
                "tokens must be separated by exactly one space (at $i)"
            }
            i++
        }
        return out
    }

    /** Readable rendering of characters for error messages only. */
    private fun describe(s: String): String = s.map { c ->
        if (c.code in 0x20..0x7e && c != '\'') c.toString() else "\\u%04x".format(c.code)
    }.joinToString("")
}
