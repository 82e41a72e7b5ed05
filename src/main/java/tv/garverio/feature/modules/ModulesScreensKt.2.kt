package tv.garverio.feature.modules

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.InstallStep
import tv.garverio.core.flows.ModulesIntent
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.CardPromptMirror
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ProgressBar
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.StopCard
import tv.garverio.ui.design.component.ltr
import tv.garverio.ui.design.component.rememberEmphasis
import tv.garverio.ui.design.theme.CytTheme

// Content of the install screen, one layout per install step.
@Composable
internal fun ColumnScope.installScreenContent(step: InstallStep, name: String, onIntent: (ModulesIntent) -> Unit) {
    // Downloading, Checking and Installing share the "adding" title, so only the status line and
    // bar change between them; Asking, Shown and Hidden share the card prompt title.
    when (step) {
        is InstallStep.Downloading -> {
            ScreenTitle(msg(R.string.module_install_adding, "name" to name), titleTop)
            LiveLine(msg(R.string.module_install_downloading, "size" to megabytes(step.total)))
            // Guards against dividing by a zero or negative total, which leaves the bar empty;
            // done 3 of total 12 gives 0.25.
            ProgressBar(
                fraction = if (step.total > 0L) step.done.toFloat() / step.total else 0f,
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        // Checking carries no data, so it shows a status line without a progress bar.
        InstallStep.Checking -> {
            ScreenTitle(msg(R.string.module_install_adding, "name" to name), titleTop)
            LiveLine(stringResource(R.string.module_install_checking))
        }

        is InstallStep.Installing -> {
            ScreenTitle(msg(R.string.module_install_adding, "name" to name), titleTop)
            LiveLine(stringResource(R.string.module_install_installing))
            // Percent is read on a 0 to 100 scale; 40 becomes a fraction of 0.4.
            ProgressBar(
                fraction = step.percent / 100f,
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        is InstallStep.Asking -> {
            // The wrapped key goes into both the instruction text and its emphasis target, so the
            // two strings match; the mirror and its caption take step.key12 unwrapped.
            val key = ltr(step.key12)
            ScreenTitle(stringResource(R.string.cardprompt_title), titleTop)
            // Mirror of the real card prompt dialog.
            CardPromptMirror(
                pkg = step.pkg,
                name = step.name,
                key12 = step.key12,
                modifier = Modifier.padding(top = 20.dp),
                caption = msg(R.string.cardprompt_art_cd, "name" to step.name, "key" to step.key12),
            )
            Lead(stringResource(R.string.cardprompt_body), Modifier.padding(top = 20.dp))
            Text(
                text = msg(R.string.cardprompt_instruction, "key" to key)
                    .rememberEmphasis("\"Show card\"", key),
                color = CytTheme.colors.textSecondary,
                style = CytTheme.type.bodyMedium,
                modifier = Modifier.padding(top = 10.dp),
            )
            LiveLine(stringResource(R.string.cardprompt_waiting))
            Body(stringResource(R.string.cardprompt_later), Modifier.padding(start = 4.dp, top = 16.dp, end = 4.dp, bottom = 8.dp))
        }

        is InstallStep.Shown -> {
            ScreenTitle(stringResource(R.string.cardprompt_title), titleTop)
            Banner(
                text = msg(R.string.cardprompt_shown, "name" to step.name),
                tone = BannerTone.SUCCESS,
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        is InstallStep.Hidden -> {
            ScreenTitle(stringResource(R.string.cardprompt_title), titleTop)
            Banner(
                text = msg(R.string.cardprompt_hidden, "name" to step.name),
                tone = BannerTone.NEUTRAL,
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        is InstallStep.Failed -> StopCard(
            title = msg(R.string.module_install_failed, "name" to step.name),
            body = step.fetch?.let { fetchFailureText(it) }.orEmpty(),
            modifier = Modifier.padding(top = 20.dp),
            buttonLabel = stringResource(R.string.action_ok),
            onButton = remember(onIntent) { { onIntent(ModulesIntent.DismissInstall) } },
        )
    }
}
