/*
 * Left out of the build: the time helpers and the probing screen body of the first commit's
 * SetupScreens.kt read their text through Strings.get(S.*) and style through h.* and cyt.*, none of
 * which this project declares (and SetupState.Probing has no message). The built ProbingScreen shows
 * ProbingScreenContent instead.
 */
package tv.garverio.feature.setup

/**
 * A relative-time reading for the last scan and the expiry ("3 min ago").
 */
private fun relativeAgo(thenMs: Long, nowMs: Long, locale: Locale): String {
    // A zero or negative time means no time was recorded, so nothing is shown.
    if (thenMs <= 0) return ""
    // The clamp makes a time slightly in the future read as zero minutes rather than a negative
    // count. Integer division floors, so 119,999 ms gives 1 minute.
    val minutes = ((nowMs - thenMs).coerceAtLeast(0)) / 60_000
    // For example, a gap of 150,000 ms gives 2 minutes and takes the last branch with the count
    // filled in.
    return when {
        minutes < 1 -> Strings.get(S.setupCheckJustNow)
        minutes == 1L -> Strings.get(S.setupCheckMinuteAgo)
        else -> Strings.get(S.setupCheckMinutesAgo, minutes)
    }
}

/**
 * relativeAgo that goes to the actual date and time past 24 h, so a long wait
 * never reads "423 min ago". A missing time (thenMs <= 0) gives an empty string
 * rather than a 1970 date.
 */
fun relativeOrAbsolute(thenMs: Long, nowMs: Long, locale: Locale): String {
    // The missing-time case goes through relativeAgo so the empty-string rule stays in one place.
    if (thenMs <= 0) return relativeAgo(thenMs, nowMs, locale)
    // The bound is inclusive, so exactly 86,400,000 ms still reads as 1440 minutes ago, and one
    // millisecond more switches to the date.
    return if (nowMs - thenMs <= 24 * 60 * 60_000L) relativeAgo(thenMs, nowMs, locale)
    else dateTime(thenMs, locale)
}

/**
 * True for the probe's own starting/restarting lines, which the screen's fixed
 * text already covers.
 */
private fun isProbeNarration(line: String): Boolean =
    line == Strings.get(S.setupProbeStarting) || line == Strings.get(S.setupProbeRestarting)

@Composable
fun ProbingScreen(state: SetupState.Probing, extras: SetupExtras, modifier: Modifier = Modifier) {
    ScreenScaffold(accent = Glow.Tv, modifier = modifier, topBar = { TopBar(extras) }) {
        Spinner()
        h.growMedium()
        Text(Strings.get(S.setupProbeTitle), style = cyt.h2, color = cyt.fg, textAlign = TextAlign.Center)
        h.grow8()
        Text(Strings.get(S.setupProbeWait), style = cyt.body, color = cyt.fgMuted, textAlign = TextAlign.Center)
        // A muted trust line under the probe narration, never louder than the text above it.
        h.grow8()
        Text(
            Strings.get(S.certTrustLine),
            style = cyt.caption,
            color = cyt.fgMuted,
            textAlign = TextAlign.Center
        )
        // The probe's progress message is optional and appears under the fixed texts.
        val line = state.message
        // Null, blank and the probe's own starting or restarting lines are skipped, so only extra
        // detail adds a line.
        if (!line.isNullOrBlank() && !isProbeNarration(line)) {
            h.growMedium()
            Text(line, style = cyt.body, color = cyt.fgMuted, textAlign = TextAlign.Center)
        }
    }
}
