package tv.garverio.adb.session

import tv.garverio.core.model.CLASS_RE
import tv.garverio.core.model.PACKAGE_RE

/**
 * Request-time floor for `pm` writes in the classic shell.
 *
 * A line carrying a `pm` write *and* any compound shell construct (`;`, `|`,
 * `&`, `` ` ``, a newline or `$(…)`) is refused ([refusal]), unless the whole
 * line is exactly the HOME watchdog shape ([WATCHDOG_RE]).
 *
 * The watchdog shape is matched with the 16-lowercase-hex `t` backreference;
 * a line that does not match it exactly is refused.
 */
internal object PmGuard {
    /**
     * Directory shared by the watchdog's home-ok marker and its log file, so both paths in the
     * pattern must stay in step.
     */
    private const val DIR = "/data/local/tmp/cleanyourtv"

    /**
     * Anchors are removed so the pattern can sit mid-line, and its groups become non-capturing so
     * each embedded copy adds no numbered groups.
     */
    private val PKG = PACKAGE_RE.pattern
        .removePrefix("^").removeSuffix("$").replace("(\\.", "(?:\\.")
    private val CLS = CLASS_RE.pattern
        .removePrefix("^").removeSuffix("$")

    /**
     * Group names take suffix v because both alternatives embed this body, and a regex may not
     * reuse a group name.
     */
    private fun body(v: String) =
        "sleep [0-9]{2,3} & wait; \\[ -f $DIR/home-ok-(?<t$v>" +
            "[0-9a-f]{16}) \\] && exit 0; pm enable --user 0 (?<p$v>$PKG); " +
            "cmd package set-home-activity --user 0 \\k<p$v>/$CLS; " +
            "am start -W -a android\\.intent\\.action\\.MAIN -c android\\.intent\\.category\\.HOME"

    /**
     * Backreferences make the rollback name and log file use the same 16-hex token as the home-ok
     * test.
     */
    private fun tail(v: String) =
        " cleanyourtv-rollback-\\k<t$v> >$DIR/watchdog-\\k<t$v>\\.log 2>&1 &"

    val WATCHDOG_RE: Regex = Regex(
        "^(?:nohup setsid sh -c '${body("a")}'${tail("a")}" +
            "|\\( sh -c '${body("b")}'${tail("b")} \\))$",
    )

    /**
     * The verb must follow line start, whitespace or a shell separator, so a word merely ending in
     * "pm" does not count.
     */
    private val PM_WRITE = Regex(
        "(?:^|[\\s;&|(])(?:pm|cmd\\s+package)\\s+(?:disable-user|disable|enable|" +
            "default-state|install\\S*|uninstall|clear|grant|revoke|" +
            "set-home-activity|hide|unhide|suspend|unsuspend)(?:\\s|$)",
    )

    /**
     * "$(" is matched as a pair; a lone "$" does not count as chaining.
     */
    private val CHAIN = Regex("[;|&\\n\\r`]|\\$\\(")

    /**
     * The floor: null when [text] may proceed, else the refusal reason.
     */
    fun refusal(text: String): String? {
        // The tail's own '&' (backgrounding) is part of the shape: allow it
        // only on an exact watchdog match.
        val stripped = text.replace("'", "") // quoting does not hide a pm verb
        // Quotes are removed only for verb detection; the chain and watchdog checks see the
        // original text, whose quotes belong to the watchdog shape.
        if (!PM_WRITE.containsMatchIn(stripped)) return null
        // A pm write standing alone on its line passes.
        if (!CHAIN.containsMatchIn(text)) return null
        if (WATCHDOG_RE.matches(text)) return null
        return "a pm write may not share a line with another command"
    }
}
