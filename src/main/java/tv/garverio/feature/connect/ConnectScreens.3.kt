/*
 * Renders the screen for choosing one TV among several found on the network, sending the choice or
 * a request for the address sheet through SetupActions. The selection is stored as a host key. The
 * list highlight, the primary button and its label all read the same resolved current TV. That
 * keeps them in agreement when the found list changes.
 */
package tv.garverio.feature.connect

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.discovery.FoundTv
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.Sheet
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.ChoiceList
import tv.garverio.ui.design.component.ChoiceOption
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.Overline
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.theme.Glow

/** Which TV to connect when several are on the network. */
@Composable
fun PickerScreen(
    state: SetupState.Picker,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
) {
    // The selection starts on the first found host, and rememberSaveable keeps the chosen host
    // across configuration changes.
    var sel by rememberSaveable { mutableStateOf(state.found.firstOrNull()?.host) }
    // If the saved host is no longer in found, this falls back to the first TV, so current is null
    // only when found is empty.
    val current = state.found.firstOrNull { it.host == sel } ?: state.found.firstOrNull()

    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onExit = { actions.back() }) },
        action = {
            ActionColumn {
                val n = current?.let { displayName(it) } ?: ""
                // The button is disabled when found is empty. The click checks current again and
                // sends PickTv with the host, not with the shown name.
                PrimaryButton(
                    text = msg(R.string.picker_primary, "name" to n),
                    enabled = current != null,
                    onClick = { current?.let { actions.intent(SetupIntent.PickTv(it.host)) } },
                )
                TertiaryButton(
                    text = stringResource(R.string.picker_tertiary),
                    onClick = { actions.intent(SetupIntent.Open(Sheet.ADDRESS)) },
                )
            }
        },
    ) {
        ScreenTitle(stringResource(R.string.picker_title), Modifier.padding(top = 20.dp))
        Lead(stringResource(R.string.picker_body), Modifier.padding(top = 12.dp))
        Overline(
            msg(R.string.welcome_found_many, "count" to state.found.size),
            Modifier.padding(start = 4.dp, top = 24.dp, bottom = 10.dp),
        )
        // Names shared by more than one TV get the host's last segment appended.
        val dupNames = state.found.groupBy { displayName(it) }.filter { it.value.size > 1 }.keys
        // Selecting a row stores only its host key in sel, and current is resolved again from it
        // on the next recomposition.
        ChoiceList(
            options = state.found.map { tv ->
                val name = displayName(tv)
                val shown = if (name in dupNames) {
                    msg(R.string.picker_name_with_suffix, "name" to name, "suffix" to tv.host.substringAfterLast('.'))
                } else name
                // The model line is left out when it is null or equals the display name, so the
                // same text is not shown twice.
                ChoiceOption(tv.host, shown, tv.model?.takeIf { it != name })
            },
            selectedKey = current?.host,
            onSelect = { sel = it.key },
        )
        Banner(stringResource(R.string.picker_footer), BannerTone.INFO, Modifier.padding(top = 20.dp))
        InlineCard(extras, actions)
    }
}
