package tv.garverio.core.probe

import tv.garverio.core.model.Component

/** Parses `ActivityRecord` lines of an activity dump into the resumed [Component]. */
object ResumedActivityParser {
    /**
     * The capture group records which key matched, so parse can rank the hits. Record ids are
     * lowercase hex only.
     */
    private val RECORD = Regex("""(topResumedActivity|mResumedActivity|ResumedActivity)[=:] ?ActivityRecord\{[0-9a-f]+ u\d+ (\S+)""")

    fun parse(lines: Sequence<String>): Component? {
        val hits = capped(ProbeStage.HOME, lines)
            .mapNotNull { RECORD.find(it) }
            .map { it.groupValues[1] to it.groupValues[2] }
            .toList()
        // `topResumedActivity` first, then `mResumedActivity`, else the first record line.
        val (_, chosen) = hits.firstOrNull { it.first == "topResumedActivity" }
            ?: hits.firstOrNull { it.first == "mResumedActivity" } ?: hits.firstOrNull() ?: return null
        // `\S+` can swallow the record's closing brace, e.g. "com.x/.Main}" becomes "com.x/.Main".
        return component(chosen.removeSuffix("}"))
    }
}
