package tv.garverio.core.ops

import tv.garverio.core.model.CLASS_RE
import tv.garverio.core.model.Component
import tv.garverio.core.model.PACKAGE_RE
import tv.garverio.core.model.RUN_TOKEN_RE
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.RunToken

/**
 * The deferred-rollback watchdog line: its two shapes, its fixed process name, and the
 * render/validate rules that keep the stock launcher component out of shell meaning.
 */
object Watchdog {
    /** Lower bound for the timer; seconds outside the bounds are rejected. */
    const val MIN_SECONDS = 30

    /** Upper bound for the timer; seconds outside the bounds are rejected. */
    const val MAX_SECONDS = 300

    /** Prefix of the rollback timer's process name. */
    const val PROCESS_NAME_PREFIX = "cleanyourtv-rollback-"

    /** Prefix of the watchdog's log file (`watchdog-<token>.log`). */
    const val LOG_FILE_PREFIX = "watchdog-"

    /** Prefix of the liveness-token file inside [RemoteDir.TMP]. */
    const val TOKEN_FILE_PREFIX = "home-ok-"

    /**
     * Kept as a literal so the templates stay compile-time constants; the init block checks that
     * it equals RemoteDir.TMP.
     */
    private const val DIR = "/data/local/tmp/cleanyourtv"

    /** The script the timer runs once the sleep ends, unless the liveness-token file exists. */
    const val BODY =
        "sleep SECONDS & wait; [ -f $DIR/${TOKEN_FILE_PREFIX}TOKEN ] && exit 0; " +
            "pm enable --user 0 STOCKPKG; cmd package set-home-activity --user 0 STOCKCOMP; " +
            "am start -W -a android.intent.action.MAIN -c android.intent.category.HOME"

    /**
     * The word after the quoted script becomes the shell's $0, so the timer runs under the prefix
     * plus the token as its name.
     */
    const val TEMPLATE_NOHUP_SETSID =
        "nohup setsid sh -c '$BODY' ${PROCESS_NAME_PREFIX}TOKEN >$DIR/${LOG_FILE_PREFIX}TOKEN.log 2>&1 &"

    const val TEMPLATE_SUBSHELL =
        "( sh -c '$BODY' ${PROCESS_NAME_PREFIX}TOKEN >$DIR/${LOG_FILE_PREFIX}TOKEN.log 2>&1 & )"

    init {
        // Runs on first use of the object, so a mismatch makes every watchdog call fail instead of
        // letting the line use another directory.
        check(RemoteDir.TMP.path == DIR) { "watchdog template dir differs from RemoteDir.TMP" }
    }

    /**
     * Every placeholder the templates use. All of them are substituted in one pass, so an
     * inserted value is never scanned again for placeholders.
     */
    private val PLACEHOLDER = Regex("SECONDS|STOCKPKG|STOCKCOMP|TOKEN")

    /** The variant's template. */
    fun template(variant: WatchdogVariant): String =
        when (variant) {
            WatchdogVariant.NOHUP_SETSID -> TEMPLATE_NOHUP_SETSID
            WatchdogVariant.SUBSHELL -> TEMPLATE_SUBSHELL
        }

    /**
     * Render the variant's line for these values.
     *
     * The seconds are inserted as a number. The package, class and token are validated against their
     * regexes; the component additionally may not contain a quote or a space. After assembly the
     * result is checked against [ShellTokens.LINE_RE] and against [matches].
     */
    fun render(
        variant: WatchdogVariant,
        stock: Component,
        seconds: Int,
        token: RunToken,
    ): String {
        // The bounds are inclusive: 30 and 300 pass, while 29 and 301 throw.
        require(seconds in MIN_SECONDS..MAX_SECONDS) { "watchdog seconds $seconds outside $MIN_SECONDS..$MAX_SECONDS" }
        require(PACKAGE_RE.matches(stock.pkg.value)) { "stock launcher package fails PACKAGE_RE" }
        require(CLASS_RE.matches(stock.cls)) { "stock launcher class fails CLASS_RE" }
        require(RUN_TOKEN_RE.matches(token.value)) { "run token fails RUN_TOKEN_RE" }
        // The component lands inside a single-quoted arg, so a quote would break out and a space
        // would split a shell word.
        require(stock.flat.all { it != '\'' && it != ' ' }) { "component contains a quote or a space" }
        // Because filling is one pass, a value that itself contains SECONDS or TOKEN is left as
        // literal text.
        val line = fill(template(variant), stock, seconds, token)
        check(ShellTokens.LINE_RE.matches(line)) { "watchdog line is not printable ASCII" }
        // This renders the same template with the same values, so what it adds here is the
        // two-quote check.
        check(matches(variant, line, stock, seconds, token)) { "watchdog line does not match its template" }
        return line
    }

    /**
     * True exactly when [line] is the char-for-char render of the variant's template for these
     * values and carries exactly two single quotes.
     */
    fun matches(
        variant: WatchdogVariant,
        line: String,
        stock: Component,
        seconds: Int,
        token: RunToken,
    ): Boolean {
        val expected = fill(template(variant), stock, seconds, token)
        // BODY holds no quote, so the only two are the ones around it; any more means an inserted
        // value broke out.
        return line == expected && line.count { it == '\'' } == 2
    }

    /** The template with every placeholder replaced in a single pass. */
    private fun fill(
        template: String,
        stock: Component,
        seconds: Int,
        token: RunToken,
    ): String =
        PLACEHOLDER.replace(template) { match ->
            when (match.value) {
                "SECONDS" -> seconds.toString()
                "STOCKPKG" -> stock.pkg.value
                "STOCKCOMP" -> stock.flat
                else -> token.value
            }
        }

    /** The rollback timer's process name. */
    fun processName(token: RunToken): String = PROCESS_NAME_PREFIX + token.value

    /** The liveness-token file name inside [RemoteDir.TMP]. */
    fun tokenFileName(token: RunToken): String = TOKEN_FILE_PREFIX + token.value

    /**
     * A pattern for the timer's process name. The first character is written as a one-character
     * class, so the pattern's own text does not match it.
     */
    fun processPattern(token: RunToken): String {
        val prefix = PROCESS_NAME_PREFIX
        // For a token value abc this gives "[c]leanyourtv-rollback-abc", which matches the process
        // name but not a command line that contains the pattern.
        return "[${prefix.first()}]${prefix.drop(1)}${token.value}"
    }
}
