package tv.garverio.app

/**
 * Opens the TV's own Settings screen over [exec] (one shell line per call) and tells whether it
 * is now in front.
 */
class TvSettingsLauncher(
    private val execute: suspend (String) -> Reply,
) {
    data class Reply(
        val exit: Int,
        val stdout: String,
        val stderr: String = "",
        val truncated: Boolean = false,
    )

    /** OPEN: the settings activity is the resumed one; REQUESTED: started but not seen in front. */
    enum class Result { OPEN, REQUESTED, FAILED }

    suspend fun open(): Result {
        // The settings intent first, then the TV settings' own launcher entry; the first one the
        // TV starts counts. The activity manager reports an unresolvable activity with "Error".
        var start: Reply? = null
        for (line in STARTS) {
            val r = execute(line)
            if (r.exit == 0 && "${r.stdout}\n${r.stderr}".lineSequence().none { it.startsWith("Error") }) { start = r; break }
        }
        if (start == null) return Result.FAILED
        val activity = ACTIVITY.find(start.stdout)?.groupValues?.get(1) ?: return Result.REQUESTED
        val top = execute(RESUMED)
        return if (RESUMED_RECORD.findAll(top.stdout).any { it.groupValues[1] == activity }) Result.OPEN else Result.REQUESTED
    }

    private companion object {
        val STARTS = listOf(
            "am start -W -a android.settings.SETTINGS",
            "am start -W -a android.intent.action.MAIN -c android.intent.category.LEANBACK_SETTINGS",
        )
        const val RESUMED = "dumpsys activity activities | grep -E 'ResumedActivity'"
        val ACTIVITY = Regex("""(?m)^Activity: (\S+)$""")
        val RESUMED_RECORD = Regex("""(?:topResumedActivity|mResumedActivity|ResumedActivity)[=:] ?ActivityRecord\{[0-9a-f]+ u\d+ (\S+)""")
    }
}
