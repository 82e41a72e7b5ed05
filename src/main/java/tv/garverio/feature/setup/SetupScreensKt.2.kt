/*
 * Composable setup screens: a theme picker built from the setup extras, and a working screen that
 * shows a run's progress and offers a stop button behind a confirmation sheet. Data comes in
 * through SetupState and SetupExtras. User choices leave only through actions.intent as
 * SetupIntent values.
 */
package tv.garverio.feature.setup

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.Confirmations
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.ThemeOption
import tv.garverio.ui.design.component.ThemePicker
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.themeSwatch
import tv.garverio.ui.design.theme.Glow

@Composable
fun ThemeContent(extras: SetupExtras, actions: SetupActions) {
    SheetHeader(stringResource(R.string.theme_title))
    // The built-in default entry is placed first, and any extras theme with id "default" is
    // filtered out, so the default appears exactly once. Other themes keep their order from
    // extras.
    val options =
        listOf(
            // The default theme always comes first.
            ThemeOption(
                id = "default",
                name = stringResource(R.string.theme_default),
                description = stringResource(R.string.theme_default_desc),
                palette = themeSwatch("default"),
            ),
        ) +
            extras.themes.filter { it.id != "default" }.map { theme ->
                ThemeOption(
                    id = theme.id,
                    name = theme.name,
                    // Use the localized description when one exists for this theme.
                    description = themeDescription(theme.id) ?: theme.description,
                    palette = themeSwatch(theme.id),
                )
            }
    // When there is no draft, or the draft has no theme id, the current id falls back to
    // "default". The onSelect lambda is remembered per actions instance so it stays the same
    // object across recompositions.
    ThemePicker(
        themes = options,
        currentId = extras.draft?.themeId ?: "default",
        onSelect = remember(actions) { { actions.intent(SetupIntent.SetTheme(it.id)) } },
        modifier = Modifier.padding(top = 16.dp),
    )
}

/**
 * Returns null for any id without a localized string, which makes the caller fall back to the
 * theme's own description.
 */
@Composable
private fun themeDescription(id: String): String? =
    when (id) {
        "aurora" -> stringResource(R.string.theme_aurora_desc)
        "six-columns" -> stringResource(R.string.theme_six_columns_desc)
        else -> null
    }

@Composable
fun WorkingScreen(
    state: SetupState.Working,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
) {
    val run = state.run
    // rememberSaveable keeps the pending-confirmation flag through configuration changes. Pressing
    // stop only sets this flag; the cancel intent is sent later, from the sheet.
    val asking = rememberSaveable { mutableStateOf(false) }
    ScreenScaffold(
        themeId = Glow.Tv,
        actions = {
            ActionColumn {
                // During rollback the button shows the stopping label and is disabled. It is drawn
                // subdued unless highlightStop is set.
                TertiaryButton(
                    text = stringResource(
                        if (extras.rollingBack) R.string.working_stopping else R.string.working_stop,
                    ),
                    onClick = remember(asking) { { asking.value = true } },
                    enabled = !extras.rollingBack,
                    subdued = !extras.highlightStop,
                )
            }
        },
        modifier = modifier,
        topBar = { TopBar(extras) },
    ) {
        val pack = extras.current
        // The branches are checked in order, so a finished run with a pack wins over everything
        // else. A check failure is shown only while there are no items; with items, Playground is
        // shown instead.
        when {
            !run.active && pack != null -> FinishedFor(pack)
            state.visit.checkFailure != null && run.items.isEmpty() -> FailureView(state.visit.checkFailure)
            run.items.isEmpty() -> WarmingUp()
            else -> Playground(run = run, pack = pack, compact = false)
        }
    }
    // A null spec hides the sheet, so it also closes once rollback starts, even if asking is still
    // true. Confirming sends CancelRequested and then clears asking.
    ConfirmSheetFor(
        spec = Confirmations.stopAndUndo.takeIf { asking.value && !extras.rollingBack },
        onConfirm = { actions.intent(SetupIntent.CancelRequested); asking.value = false },
        onDismiss = { asking.value = false },
    )
}
