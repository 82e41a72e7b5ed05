/*
 * Renders the setup flow for one TV. SetupFlow picks a screen for each SetupState subtype and
 * passes every screen the same extras and actions. It also turns the help and report callbacks
 * into route strings for onRoute, built from the state's tvId. The top bar shows a status chip
 * only when a TV name is known. The time helpers turn millisecond timestamps into relative or
 * absolute text, and the clock comes in through nowMs so a screen can be driven by a fixed time.
 */
package tv.garverio.feature.setup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.garverio.core.flows.ChipState
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.StopCase
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.TvStatusChip
import tv.garverio.ui.design.theme.Glow

/** Stop cases whose remedy is sending a debug report. */
private val REPORT_CASES = setOf(
    StopCase.STEP_FAILED,
    StopCase.INSTALL_FAILED,
    StopCase.PROBE_FAILED,
    StopCase.RESUME_AFTER_DEATH,
    StopCase.HOME_PUT_BACK
)

/** Stop cases about the TV's home screen (launcher) setup. */
private val HOME_CASES = setOf(
    StopCase.HOME_SETUPWRAITH,
    StopCase.HOME_OTHER_LAUNCHER,
    StopCase.HOME_UNKNOWN,
    StopCase.HOME_USER_SAID_NO,
    StopCase.HOME_TIMED_OUT,
    StopCase.UNDONE,
    StopCase.HOME_PUT_BACK
)

/**
 * Only the Check screen receives the clock. The report routes are built from the current state, so
 * a tvId of "abc" gives "report/tv/abc" from Found and "report/problem/abc" from Stopped.
 */
@Composable
fun SetupFlow(
    state: SetupState,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
    onCopyCommands: (String) -> Unit = {},
    nowMs: () -> Long = ::setupFlowNowMs,
    // Navigates to a setup-flow route given as a full, slash-joined path.
    onRoute: (String) -> Unit = {}
) {
    when (state) {
        is SetupState.Probing -> ProbingScreen(state, extras, modifier)
        is SetupState.Found -> FoundScreen(
            state,
            extras,
            actions,
            modifier,
            onCopyCommands,
            onHelpAddTv = { onRoute("report/tv/${state.tvId}") }
        )
        is SetupState.Working -> WorkingScreen(state, extras, actions, modifier)
        is SetupState.Check -> CheckScreen(state, extras, actions, modifier, nowMs)
        is SetupState.Stopped -> StoppedScreen(
            state,
            extras,
            actions,
            modifier,
            onReport = { onRoute("report/problem/${state.tvId}") }
        )
        is SetupState.Done -> DoneScreen(state, extras, actions, modifier)
    }
}

// =====================================================================
// Shared chrome
// =====================================================================

/**
 * The status chip falls back to CONNECTED when the extras carry no chip state.
 */
@Composable
private fun TopBar(
    extras: SetupExtras,
    /**
     * Renders the leading back chevron when non-null; null keeps the top bar
     * without a back action.
     */
    onBack: (() -> Unit)? = null
) {
    // With no tvName the trailing slot stays empty whatever chip state the extras carry; the
    // CONNECTED fallback only matters once a name is present.
    CytTopBar(
        onBack = onBack,
        trailing = {
            extras.tvName?.let { name ->
                TvStatusChip(name, (extras.chip ?: ChipState.CONNECTED).toTvStatus())
            }
        }
    )
}

/**
 * The default clock for SetupFlow, in wall-clock milliseconds.
 */
fun setupFlowNowMs(): Long = System.currentTimeMillis()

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
 * The pattern gives day, short month name and 24-hour time in the given locale and the default
 * time zone. A new formatter is made on each call, so no SimpleDateFormat instance is shared.
 */
fun dateTime(ms: Long, locale: Locale): String =
    SimpleDateFormat("d MMM, HH:mm", locale).format(Date(ms))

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

// =====================================================================
// Found
// =====================================================================

/** Whole days since [regretAtMs], or null when it is not set. */
fun staleDays(regretAtMs: Long, nowMs: Long): Int? =
    if (regretAtMs <= 0) null
    else ((nowMs - regretAtMs) / 86_400_000L).toInt().coerceAtLeast(0)
