/*
 * Renders the restore-point screen from a RestorePointState and sends every user action back as a
 * RestorePointIntent through onIntent, so it holds no restore logic of its own. RestoreScreen
 * branches on state.phase. A Working phase replaces the whole body with a progress narration,
 * while every other phase shows the title, an optional result banner and the action list. Bottom
 * sheets are drawn after the scaffold so they sit on top of that body. Previewing shows a loading
 * sheet, Preview shows the undo summary or the confirmation depending on pv.confirming, and a
 * local saveable flag opens the factory-reset sheet.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package tv.garverio.feature.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.garverio.core.flows.RestorePhase
import tv.garverio.core.flows.RestorePointIntent
import tv.garverio.core.flows.RestorePointState
import tv.garverio.core.flows.UndoPreview
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.CheckState
import tv.garverio.ui.design.component.ChoiceList
import tv.garverio.ui.design.component.ChoiceOption
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.DestructiveButton
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.NarrationLine
import tv.garverio.ui.design.component.NarrationState
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ProgressNarration
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.SecondaryButton
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.Spinner
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.Glow

/**
 * Formats epoch milliseconds as day, short month and 24-hour time in the given locale. For
 * example, 3 March at 14:05 becomes "3 Mar, 14:05" in an English locale, using the default time
 * zone. A new SimpleDateFormat is built on each call, so no instance of this non-thread-safe class
 * is shared.
 */
fun restoreDate(ms: Long, locale: Locale): String =
    SimpleDateFormat("d MMM, HH:mm", locale).format(Date(ms))

@Composable
fun RestoreScreen(
    state: RestorePointState,
    onIntent: (RestorePointIntent) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the first configured locale is used, so dates follow the user's primary language.
    val locale = LocalConfiguration.current.locales[0]
    // A null baseline means there is no restore point. It selects the "none" lead text and removes
    // the click handlers of the undo and save rows.
    val baseline = state.baselineAtMs?.let { restoreDate(it, locale) }
    // rememberSaveable keeps the factory sheet open across configuration changes. This flag is
    // UI-only and is not part of RestorePointState.
    var factoryOpen by rememberSaveable { mutableStateOf(false) }
    ScreenScaffold(Glow.Tv, modifier, topBar = { CytTopBar(onBack = onBack) }) {
        // Working is exclusive: title, banners and rows are not shown while it runs. A kind of
        // "factory" picks the factory title, and any other kind picks the generic one. With three
        // lines, the states come out as DONE, DONE, DOING.
        when (val phase = state.phase) {
            is RestorePhase.Working -> ProgressNarration(
                title = androidx.compose.ui.res.stringResource(if (phase.kind == "factory") R.string.restore_factory_working else R.string.restore_working_title),
                percent = phase.percent,
                // Последняя строка — текущий шаг, остальные уже выполнены.
                lines = phase.lines.mapIndexed { i, text ->
                    NarrationLine(
                        i.toString(),
                        text,
                        if (i == phase.lines.lastIndex) NarrationState.DOING else NarrationState.DONE,
                    )
                },
                modifier = Modifier.padding(top = 20.dp),
            )
            else -> {
                ScreenTitle(androidx.compose.ui.res.stringResource(R.string.restore_title), modifier = Modifier.padding(top = 20.dp))
                // A factory Finished shows only its banner. Any other kind adds a body with the
                // restore time from phase.atMs and a button that sends CleanAgain.
                if (phase is RestorePhase.Finished) {
                    if (phase.kind == "factory") {
                        Banner(androidx.compose.ui.res.stringResource(R.string.restore_factory_done), BannerTone.SUCCESS, modifier = Modifier.padding(top = 16.dp))
                    } else {
                        Banner(androidx.compose.ui.res.stringResource(R.string.restore_done_title), BannerTone.SUCCESS, modifier = Modifier.padding(top = 16.dp))
                        Body(msg(R.string.restore_done_body, "date" to restoreDate(phase.atMs, locale)), modifier = Modifier.padding(start = 4.dp, top = 12.dp, end = 4.dp), color = CytTheme.colors.textPrimary)
                        PrimaryButton(androidx.compose.ui.res.stringResource(R.string.restore_clean_again), onClick = { onIntent(RestorePointIntent.CleanAgain) }, modifier = Modifier.padding(top = 16.dp))
                    }
                } else if (phase == RestorePhase.Failed) {
                    // Failed only adds a warning banner; the lead and action rows below still
                    // render.
                    Banner(androidx.compose.ui.res.stringResource(R.string.restore_read_failed), BannerTone.WARNING, modifier = Modifier.padding(top = 16.dp))
                }
                // Falls back to the restore_none text when there is no baseline date.
                Lead(baseline?.let { msg(R.string.restore_current, "date" to it) } ?: androidx.compose.ui.res.stringResource(R.string.restore_none), modifier = Modifier.padding(top = 12.dp))
                ListGroup(modifier = Modifier.padding(top = 20.dp, bottom = 24.dp)) {
                    // The undo row gets a null onClick when baseline is null. When a baseline
                    // exists, tapping it sends PreviewUndo, which the state answers with the
                    // Previewing and Preview phases.
                    ListRow(
                        title = androidx.compose.ui.res.stringResource(R.string.restore_row_undo),
                        subtitle = baseline?.let { msg(R.string.restore_row_undo_sub, "date" to it) },
                        onClick = if (baseline != null) ({ onIntent(RestorePointIntent.PreviewUndo) }) else null,
                    )
                    ListDivider()
                    // The save row drops its click handler both without a baseline and while
                    // state.exporting is true, so no SaveCopy is sent from it during an export. It
                    // shows a trailing Spinner for the export's duration.
                    ListRow(
                        title = androidx.compose.ui.res.stringResource(R.string.restore_row_save),
                        subtitle = androidx.compose.ui.res.stringResource(R.string.restore_row_save_sub),
                        trailing = if (state.exporting) ({ Spinner() }) else null,
                        onClick = if (baseline != null && !state.exporting) ({ onIntent(RestorePointIntent.SaveCopy) }) else null,
                    )
                    // The factory row appears only when state.googleTv is true. Tapping it just
                    // opens the local sheet and sends no intent.
                    if (state.googleTv) {
                        ListDivider()
                        ListRow(
                            title = androidx.compose.ui.res.stringResource(R.string.restore_row_factory),
                            subtitle = androidx.compose.ui.res.stringResource(R.string.restore_row_factory_sub),
                            onClick = { factoryOpen = true },
                        )
                    }
                }
            }
        }
    }
    (state.phase as? RestorePhase.Previewing)?.let {
        // Dismissing either preview sheet sends Cancel, so the state, not this composable, decides
        // when the sheet goes away.
        CytBottomSheet(onDismiss = { onIntent(RestorePointIntent.Cancel) }) { PreviewLoadingContent() }
    }
    (state.phase as? RestorePhase.Preview)?.let { pv ->
        CytBottomSheet(onDismiss = { onIntent(RestorePointIntent.Cancel) }) {
            // baseline.orEmpty() passes an empty date to the header if the preview arrives without
            // a baseline.
            if (!pv.confirming) PreviewContent(pv.preview, baseline.orEmpty(), onIntent) else ConfirmContent(onIntent)
        }
    }
    // Confirming sends BeforeFactoryReset and then closes the sheet. Cancel and dismiss only close
    // it, without any intent.
    if (factoryOpen) {
        CytBottomSheet(onDismiss = { factoryOpen = false }) {
            FactoryContent(onConfirm = {
                onIntent(RestorePointIntent.BeforeFactoryReset)
                factoryOpen = false
            }, onCancel = { factoryOpen = false })
        }
    }
}

@Composable
fun ColumnScope.PreviewLoadingContent() {
    // A centred 24 dp spinner with vertical padding fills the sheet while the undo preview loads.
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) { Spinner(size = 24.dp) }
}

/**
 * Summarises what undo will bring back and lets the user choose whether to remove the launcher.
 * The thing count is always listed. The home line appears only when stockName is non-null, and the
 * wizard line only when wizardBack is true. The Confirm button does not restore anything; the
 * screen switches to ConfirmContent once the state sets confirming.
 */
@Composable
fun ColumnScope.PreviewContent(pv: UndoPreview, baseline: String, onIntent: (RestorePointIntent) -> Unit) {
    SheetHeader(msg(R.string.restore_preview_title, "date" to baseline))
    Column(Modifier.padding(start = 4.dp, top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CheckLine(msg(R.string.restore_preview_things, "count" to pv.thingsBack), state = CheckState.NONE)
        pv.stockName?.let { CheckLine(msg(R.string.restore_preview_home, "name" to it), state = CheckState.NONE) }
        if (pv.wizardBack) CheckLine(androidx.compose.ui.res.stringResource(R.string.restore_preview_wizard), state = CheckState.NONE)
    }
    SectionLabel(androidx.compose.ui.res.stringResource(R.string.restore_launcher_title))
    // The choice keys map to pv.removeLauncher in both directions. For example, selecting "remove"
    // sends RemoveLauncher(true) and selecting "keep" sends RemoveLauncher(false).
    ChoiceList(
        options = listOf(
            ChoiceOption("keep", androidx.compose.ui.res.stringResource(R.string.restore_launcher_keep), icon = null),
            ChoiceOption("remove", androidx.compose.ui.res.stringResource(R.string.restore_launcher_remove), subtitle = androidx.compose.ui.res.stringResource(R.string.restore_launcher_remove_note), icon = null),
        ),
        selectedKey = if (!pv.removeLauncher) "keep" else "remove",
        onSelect = { onIntent(RestorePointIntent.RemoveLauncher(it.key == "remove")) },
    )
    SecondaryButton(androidx.compose.ui.res.stringResource(R.string.restore_preview_button), onClick = { onIntent(RestorePointIntent.Confirm) }, modifier = Modifier.padding(top = 20.dp))
}

/**
 * This is the last step before restoring. The destructive button sends PutEverythingBack, and
 * Cancel sends the same intent as dismissing the sheet.
 */
@Composable
fun ColumnScope.ConfirmContent(onIntent: (RestorePointIntent) -> Unit) {
    SheetHeader(androidx.compose.ui.res.stringResource(R.string.restore_confirm_title))
    Body(androidx.compose.ui.res.stringResource(R.string.restore_confirm_body), modifier = Modifier.padding(top = 8.dp))
    ActionColumn(Modifier.padding(top = 20.dp)) {
        DestructiveButton(androidx.compose.ui.res.stringResource(R.string.restore_confirm_button), onClick = { onIntent(RestorePointIntent.PutEverythingBack) })
        TertiaryButton(androidx.compose.ui.res.stringResource(R.string.action_cancel), onClick = { onIntent(RestorePointIntent.Cancel) }, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Has no state of its own: both buttons call back into RestoreScreen, which owns the factoryOpen
 * flag and sends the intent.
 */
@Composable
fun ColumnScope.FactoryContent(onConfirm: () -> Unit, onCancel: () -> Unit) {
    SheetHeader(androidx.compose.ui.res.stringResource(R.string.restore_factory_title))
    Body(androidx.compose.ui.res.stringResource(R.string.restore_factory_body), modifier = Modifier.padding(top = 8.dp))
    ActionColumn(Modifier.padding(top = 20.dp)) {
        PrimaryButton(androidx.compose.ui.res.stringResource(R.string.restore_factory_button), onClick = onConfirm)
        TertiaryButton(androidx.compose.ui.res.stringResource(R.string.action_cancel), onClick = onCancel, modifier = Modifier.fillMaxWidth())
    }
}
