/*
 * Builds the restart part of the setup flow's done screen, plus a helper that picks a display name
 * for a package in the done summary. RestartCard reads restartState from the Done state and shows
 * one of three layouts: idle or finished, requested, or waiting. SetupExtras adds the slow-restart
 * hint and the re-enabled count. The only action is the button, which sends SetupIntent.Restart
 * through SetupActions.
 */
package tv.garverio.feature.setup

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.DoneSummary
import tv.garverio.core.flows.RestartState
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.model.PackageName
import tv.garverio.ui.design.PackageCopy
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.GroupTone
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.SmallGlassButton

// Reviewed packages use their reviewed title; otherwise a recorded label is used
// when it differs from the raw package name, with the copy title as fallback.
private fun receiptName(context: Context, summary: DoneSummary, pkg: String): String {
  val content = PackageCopy.of(context, pkg)
  return when {
        // A reviewed title wins even when the summary recorded a label for this package.
        PackageCopy.reviewed(context, pkg) -> content.title
        else -> summary.packageLabels[PackageName(pkg)]
              ?.takeIf { it != pkg }
              ?: content.title
   }
}

@Composable
private fun RestartCard(state: SetupState.Done, extras: SetupExtras, actions: SetupActions) {
  // Copied into a local so the when branches and the null check below all test the same value.
  val restart = state.restartState
  val title = stringResource(R.string.restart_card_title)
  // The same title is paired with a recommended or an optional note, depending on
  // summary.restartRecommended.
  val note = stringResource(
        when {
              state.summary.restartRecommended -> R.string.restart_card_recommended
              else -> R.string.restart_card_optional
         }
   )
  ListGroup(
        Modifier.padding(top = 18.dp),
        GroupTone.RAISED,
   ) {
    when (restart) {
          // Idle and finished share one row, but only the idle case (null) gets the restart
          // button, so a finished restart offers no action.
          null, is RestartState.Finished -> ListRow(
                label = title,
                desc = note,
                info = if (restart == null) {
                  {
                    SmallGlassButton(
                          stringResource(R.string.restart_button),
                          remember(actions) { { actions.intent(SetupIntent.Restart) } },
                     )
                  }
                } else null,
         )
          
          is RestartState.Requested -> {
            ListRow(label = title, desc = stringResource(R.string.restart_intro), info = { CircularProgressIndicator() })
            // The slow hint appears under the spinner only while extras.restartSlow is true.
            if (extras.restartSlow) Body(stringResource(R.string.restart_slow), Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp))
          }
          
          is RestartState.Waiting -> {
            ListRow(label = title)
            Column(
                  Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                  verticalArrangement = Arrangement.spacedBy(8.dp),
             ) {
              CheckLine(stringResource(R.string.restart_progress_home))
              // Shown only for a count above zero, with the count passed under the "count" key.
              if (extras.restartReenabled > 0) CheckLine(msg(R.string.restart_came_back, "count" to extras.restartReenabled))
              CheckLine(stringResource(R.string.restart_progress_good))
            }
          }
         }
  }
}
