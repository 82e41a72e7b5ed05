/*
 * Renders the content of two setup screens: progress shown while a run is working, and a check
 * screen that counts down to a confirmation deadline. The working content turns engine narration
 * lines into design-component lines and shows a thumbnail, taking the state's thumbnail before the
 * run's. The check screen keeps its own clock state, advanced by a launched effect, and passes the
 * remaining and total window times and a locale-formatted list of dock names to
 * checkScreenContent. stopAndUndo clears the asking flag, then sends the StopAndUndo intent.
 */
package tv.garverio.feature.setup

import android.icu.text.ListFormatter
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.garverio.core.engine.NarrationState
import tv.garverio.core.engine.RunState
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.ui.design.component.NarrationLine
import tv.garverio.ui.design.component.ProgressNarration
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.TvThumbnail
import tv.garverio.ui.design.theme.Glow

@Composable
internal fun ColumnScope.workingScreenContent(
    run: RunState.Running,
    extras: SetupExtras,
    state: SetupState.Working,
) {
    val findingItTitle = stringResource(R.string.working_title)
    val pct = run.percent
    val progressNarration = run.narration.toLines()
    ProgressNarration(
        findingItTitle,
        pct,
        progressNarration,
        Modifier.padding(top = 8.dp),
    )
    if (extras.rollingBack) {
        StatusLine(
            stringResource(R.string.working_putting_back),
            Modifier.padding(start = 4.dp, top = 16.dp),
        )
    }
    // The state's thumbnail takes precedence, and the run's thumbnail is used only when it is
    // null.
    val screenshot = rememberPng(state.thumbnail ?: run.thumbnail)
    val screenWasCaptured = stringResource(R.string.working_thumbnail_cd)
    TvThumbnail(
        screenshot,
        screenWasCaptured,
        Modifier.padding(top = 20.dp),
        caption = stringResource(R.string.working_thumbnail_caption),
    )
    Body(
        stringResource(R.string.working_keep_on),
        Modifier.padding(start = 4.dp, top = 16.dp),
    )
}

private fun stopAndUndo(actions: SetupActions, asking: MutableState<Boolean>) {
    // The asking flag is reset before the intent is sent.
    asking.value = false
    actions.intent(SetupIntent.StopAndUndo)
}

/**
 * Keys carry the index, so repeated text such as "Scan" at positions 0 and 2 still gives distinct
 * keys, "0:Scan" and "2:Scan".
 */
private fun List<tv.garverio.core.engine.NarrationLine>.toLines(): List<NarrationLine> =
    mapIndexed { i, l ->
        NarrationLine(
            "$i:${l.text}",
            l.text,
            when (l.state) {
                NarrationState.DOING -> tv.garverio.ui.design.component.NarrationState.DOING
                NarrationState.DONE -> tv.garverio.ui.design.component.NarrationState.DONE
                NarrationState.UPCOMING -> tv.garverio.ui.design.component.NarrationState.UPCOMING
                // The design states have no failed case, so both SKIPPED and FAILED are shown as
                // SKIPPED.
                NarrationState.SKIPPED,
                NarrationState.FAILED -> tv.garverio.ui.design.component.NarrationState.SKIPPED
            },
        )
    }

@Composable
fun CheckScreen(
    state: SetupState.Check,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
    nowMs: () -> Long = System::currentTimeMillis,
) {
    val run = state.run
    // The clock is seeded from nowMs, which can be swapped out. With a fixed clock the loop below
    // ends after one tick.
    var now by remember { mutableLongStateOf(nowMs()) }
    // Ticks once a second until the deadline; stops early if the clock does not move.
    LaunchedEffect(run.deadlineMs) {
        // The effect restarts whenever deadlineMs changes.
        while (now < run.deadlineMs) {
            delay(1000L)
            val t = nowMs()
            if (t == now) break
            now = t
        }
    }
    // For example, a deadline of 30000 with now at 32000 gives -2000, which is clamped to 0.
    val remaining = (run.deadlineMs - now).coerceAtLeast(0L)
    // The window is clamped to at least 1, so a zero window yields a total of 1 instead of 0.
    val total = run.section.confirmWindowMs.coerceAtLeast(1L)
    val shot = rememberPng(state.thumbnail ?: run.thumbnail)
    val locale = LocalConfiguration.current.locales[0]
    // Only the first dockColumns names are listed.
    val inDock = state.dockNames.take(extras.dockColumns)
    // The list is reformatted only when the name slice or the locale changes. In English, three
    // names format as "A, B, and C".
    val names = remember(inDock, locale) { ListFormatter.getInstance(locale).format(inDock) }
    val dock = if (inDock.isEmpty()) {
        stringResource(R.string.check_dock_sentence_empty)
    } else {
        msg(R.string.check_dock_sentence, "dock" to names)
    }
    ScreenScaffold(
        Glow.Tv,
        modifier,
        topBar = { TopBar(extras) },
        scrollable = false,
    ) {
        checkScreenContent(shot, inDock, dock, run, remaining, total, actions)
    }
}
