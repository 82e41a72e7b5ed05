/*
 * Renders the probing step of setup inside a column: a localized status line, then a progress bar
 * whose fill shows how far the current probe stage is through all stages.
 */
package tv.garverio.feature.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.SetupState
import tv.garverio.core.probe.ProbeStage
import tv.garverio.ui.design.component.ProgressBar

// Content of the probing screen: a status line and a progress bar that reports the current probe stage.
@Composable
private fun ColumnScope.ProbingScreenContent(state: SetupState.Probing) {
    StatusLine(
        state = stringResource(R.string.probing_line),
        modifier = Modifier.padding(start = 4.dp, top = 20.dp),
    )
    val allStages = ProbeStage.entries
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block.
    val probingCd = stringResource(R.string.probing_progress_cd)
    // Counts the current stage as done, so the second of four stages gives 2/4 = 0.5 and the last
    // stage gives 1.0.
    val progress = (allStages.indexOf(state.stage) + 1).toFloat() / allStages.size
    ProgressBar(
        progress = progress,
        modifier = Modifier
            .padding(top = 16.dp)
            .semantics { contentDescription = probingCd },
    )
}
