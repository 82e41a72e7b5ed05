/*
 * Renders a stateless Compose screen from one ReportState snapshot. The kind picks TV or problem
 * wording, while the loading and available flags choose between a loading line, an unavailable
 * message and the full report body. The inLink flag switches the primary button label, the
 * too-long note and the closing hint together. User actions leave the screen only as ReportIntent
 * values passed to onIntent, or as onBack from the top bar.
 */
package tv.garverio.feature.manage

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.ReportIntent
import tv.garverio.core.flows.ReportKind
import tv.garverio.core.flows.ReportState
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.Gap
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.MonospaceBlock
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.SecondaryButton
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.Glow

/**
 * Diagnostic report screen. Shows the preview of the report held in [ReportState] and routes
 * the copy/open and share actions through [ReportIntent].
 * The action bar is only offered once the report is loaded and available.
 */
@Composable
fun ReportScreen(
    state: ReportState, onIntent: (ReportIntent) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier
) {
    // Any kind other than ReportKind.TV falls back to the problem-report title and body text.
    val tvReport = state.kind == ReportKind.TV

    // bottomBar is null while loading or when the report is unavailable, so neither button can
    // send an intent before there is text to copy or share.
    ScreenScaffold(
        glow = Glow.Tv, modifier = modifier, topBar = {
            CytTopBar(onBack = onBack)
        }, bottomBar = if (state.loading || !state.available) null else {
            {
                ActionColumn {
                    // Both labels send the same CopyAndOpen intent. Keying remember on onIntent
                    // keeps the click lambda stable across recompositions until a different
                    // callback is passed.
                    PrimaryButton(
                        text = stringResource(if (state.inLink) R.string.report_open else R.string.report_copy_open),
                        onClick = remember(onIntent) { { onIntent(ReportIntent.CopyAndOpen) } },
                    )

                    SecondaryButton(
                        text = stringResource(R.string.report_share),
                        onClick = remember(onIntent) { { onIntent(ReportIntent.Share) } },
                    )
                }
            }
        }) {
        ScreenTitle(
            stringResource(if (tvReport) R.string.report_tv_title else R.string.report_problem_title), modifier = Modifier.padding(top = 20.dp)
        )

        // Loading is checked first, so a state that is both loading and unavailable shows the
        // loading line rather than the unavailable message.
        when {
            state.loading -> LiveLine(stringResource(R.string.report_loading))
            !state.available -> Lead(stringResource(R.string.report_unavailable), modifier = Modifier.padding(top = 12.dp))
            else -> {
                Lead(
                    stringResource(if (tvReport) R.string.report_tv_body else R.string.report_problem_body), modifier = Modifier.padding(top = 12.dp)
                )

                Banner(
                    text = stringResource(R.string.report_public), tone = BannerTone.INFO, icon = CytIcons.Info, modifier = Modifier.padding(top = 16.dp)
                )

                // The too-long note shows only when the report is not carried in the link.
                if (!state.inLink) {
                    Body(
                        stringResource(R.string.report_too_long), modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 16.dp)
                    )
                }

                SectionLabel(stringResource(R.string.report_preview_label))
                // trimEnd drops trailing newlines first, so "a\nb\n" gives the lines ["a", "b"]
                // rather than ["a", "b", ""].
                MonospaceBlock(state.text.trimEnd().lines())

                // Mirrors the primary button, showing in-link wording or paste wording.
                Body(
                    stringResource(if (state.inLink) R.string.report_in_link_hint else R.string.report_paste_hint), modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 16.dp)
                )

                Gap(16.dp)
            }
        }
    }
}
