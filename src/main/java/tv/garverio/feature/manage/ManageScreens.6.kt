package tv.garverio.feature.manage

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.LeftoversIntent
import tv.garverio.core.flows.LeftoversState
import tv.garverio.core.flows.OffRow
import tv.garverio.core.flows.SwitchedOffIntent
import tv.garverio.core.flows.SwitchedOffState
import tv.garverio.core.model.PackageName
import tv.garverio.ui.design.ChoiceAccess
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.DiffItem
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ProgressBar
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.SecondaryButton
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.theme.Glow

private lateinit var titleTop: Modifier

@Composable
fun LeftoversScreen(
    state: LeftoversState,
    onIntent: (LeftoversIntent) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
        bottomBar = when (state) {
            is LeftoversState.Found -> {
                {
                    ActionColumn {
                        PrimaryButton(stringResource(R.string.leftovers_switch_off), onClick = { onIntent(LeftoversIntent.SwitchOff) })
                        TertiaryButton(stringResource(R.string.leftovers_not_now), onClick = { onIntent(LeftoversIntent.NotNow) })
                    }
                }
            }
            LeftoversState.Failed -> { { SecondaryButton(stringResource(R.string.leftovers_title), onClick = { onIntent(LeftoversIntent.CheckAgain) }) } }
            else -> null
        },
    ) {
        ScreenTitle(stringResource(R.string.leftovers_title), titleTop)
        when (state) {
            LeftoversState.Checking -> LiveLine(stringResource(R.string.leftovers_checking))
            is LeftoversState.Found -> {
                Lead(msg(R.string.leftovers_found, "count" to state.names.size), Modifier.padding(top = 12.dp))
                ListGroup(Modifier.padding(top = 20.dp)) {
                    // A divider goes before every row except the first, so n names give n − 1
                    // dividers.
                    state.names.forEachIndexed { i, name ->
                        if (i > 0) ListDivider()
                        ListRow(title = name)
                    }
                }
            }
            LeftoversState.Nothing -> Lead(stringResource(R.string.leftovers_none), Modifier.padding(top = 12.dp))
            is LeftoversState.Working -> {
                LiveLine(stringResource(R.string.leftovers_checking))
                // percent is on a 0–100 scale and the bar takes a fraction, so 40 becomes 0.4f.
                ProgressBar(state.percent / 100f, Modifier.padding(top = 16.dp))
            }
            is LeftoversState.Done -> CheckLine(stringResource(R.string.leftovers_done), Modifier.padding(top = 20.dp, start = 4.dp))
            LeftoversState.Failed -> Lead(stringResource(R.string.leftovers_error), Modifier.padding(top = 12.dp))
        }
    }
}

/**
 * The requested state is the inverse of the current one. An item with off = true sends SetOff(key,
 * false).
 */
private fun switchedOffSetOff(onIntent: (SwitchedOffIntent) -> Unit, item: DiffItem) =
    onIntent(SwitchedOffIntent.SetOff(PackageName(item.key), !item.off))

/** Turning off a Plus-only item goes through the Plus choice; turning on is allowed in place.
 *  Ignored while busy. */
private fun switchedOffChoice(
    state: SwitchedOffState,
    plusChoice: (needsPlus: Boolean, open: () -> Unit) -> Unit,
    onIntent: (SwitchedOffIntent) -> Unit,
    item: DiffItem,
) {
    // Any non-null busy value drops the tap without calling plusChoice, so no second SetOff can
    // queue while one is running.
    if (state.busy != null) return
    // The Plus gate applies only when the item is currently on and its key needs Plus. When the
    // item is already off, needsPlus is false, so turning it back on opens directly.
    plusChoice(!item.off && ChoiceAccess.requiresPlus(item.key)) { switchedOffSetOff(onIntent, item) }
}

private fun switchedOffPutBack(onIntent: (SwitchedOffIntent) -> Unit, r: OffRow) =
    onIntent(SwitchedOffIntent.PutBack(r.pkg))
