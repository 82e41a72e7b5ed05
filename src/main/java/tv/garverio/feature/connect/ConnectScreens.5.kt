/*
 * Builds the body and bottom-sheet content of the setup door screen from the open-door state, its
 * extras and the action sink. The body switches on the door phase, and every branch is followed by
 * the inline card and a 16dp gap. User choices leave as SetupIntent values through actions.intent.
 * Two MutableState flags owned by the caller, brands open and not-seen shown, are read and flipped
 * here.
 */
package tv.garverio.feature.connect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.discovery.DiscoverySource
import tv.garverio.core.flows.DoorPhase
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.Sheet
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.Gap
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.TertiaryButton

/** Body of the door screen's scaffold, chosen by the current door phase. */
@Composable
private fun ColumnScope.doorScreenContent(
    state: SetupState.OpenDoor,
    extras: SetupExtras,
    actions: SetupActions,
    name: String?,
    brandsOpen: MutableState<Boolean>,
) {
    when (state.phase) {
        DoorPhase.ALLOW -> {
            AllowContent(state, extras)
            NotThisTv(state, actions)
        }

        DoorPhase.IDENTITY -> {
            IdentityContent(extras)
        }

        DoorPhase.CONNECTED -> {
            ScreenTitle(
                msg(R.string.connected_title, "tv" to (name ?: "")),
                modifier = Modifier.padding(top = 8.dp),
            )
            CheckLine(
                stringResource(R.string.allow_trusted),
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        // Both phases draw the same steps view and differ only inside StepsContent.
        DoorPhase.STEPS, DoorPhase.CONNECTING -> {
            val open = brandsOpen.value
            // Keyed on the state holder, so the same toggle lambda is reused across
            // recompositions; each call flips the flag, false to true and back.
            val onToggleBrands = remember(brandsOpen) { { brandsOpen.value = !brandsOpen.value } }
            StepsContent(state, actions, name, open, onToggleBrands)
            NotThisTv(state, actions)
        }
    }

    // Runs after the when, so it appears in every phase, including CONNECTED.
    InlineCard(extras, actions)
    Gap(16.dp)
}

/** Content of the door screen's "not seen" bottom sheet. */
@Composable
private fun ColumnScope.doorScreenSheet(extras: SetupExtras, actions: SetupActions, showNotSeen: MutableState<Boolean>) {
    val retriesLeft = extras.allowRetries
    // The intent is sent before the sheet flag is cleared, so asking again both re-requests the TV
    // and closes the sheet.
    val onAsk = remember(actions, showNotSeen) { {
        actions.intent(SetupIntent.AskTvAgain)
        showNotSeen.value = false
    } }
    NotSeenContent(retriesLeft, onAsk)
}

/** Offers to open the “Адреса” sheet and enter the TV address by hand. */
@Composable
private fun NotThisTv(state: SetupState.OpenDoor, actions: SetupActions) {
    // Hidden when no address is known or when it was already entered by hand.
    if (state.tv.host.isEmpty() || DiscoverySource.MANUAL in state.tv.sources) return
    val openAddress = remember(actions) { { actions.intent(SetupIntent.Open(Sheet.ADDRESS)) } }
    TertiaryButton(stringResource(R.string.door_not_this_tv), openAddress, modifier = Modifier.padding(top = 4.dp))
}
