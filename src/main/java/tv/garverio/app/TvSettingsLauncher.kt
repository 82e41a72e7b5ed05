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
        val start = execute(START)
        // The activity manager reports an unresolvable or missing activity with an "Error" line.
        if (start.exit != 0 || "${start.stdout}\n${start.stderr}".lineSequence().any { it.startsWith("Error") }) {
            return Result.FAILED
        }
        val activity = ACTIVITY.find(start.stdout)?.groupValues?.get(1) ?: return Result.REQUESTED
        val top = execute(RESUMED)
        return if (RESUMED_RECORD.findAll(top.stdout).any { it.groupValues[1] == activity }) Result.OPEN else Result.REQUESTED
    }

    private companion object {
        const val START = "am start -W -a android.settings.SETTINGS"
        const val RESUMED = "dumpsys activity activities | grep -E 'ResumedActivity'"
        val ACTIVITY = Regex("""(?m)^Activity: (\S+)$""")
        val RESUMED_RECORD = Regex("""(?:topResumedActivity|mResumedActivity|ResumedActivity)[=:] ?ActivityRecord\{[0-9a-f]+ u\d+ (\S+)""")
    }
}
