/*
 * Maps the connect-phase setup states to their screens, draws the address sheet on top when the
 * extras ask for it, and shows the current stop card inline. The stop card sends the user's choice
 * back as a stop-action intent through the shared actions object. A placement flag and a
 * bring-into-view requester scroll each new card into view.
 */
package tv.garverio.feature.connect

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.Sheet
import tv.garverio.core.flows.StopAction
import tv.garverio.ui.design.component.StopCard

/**
 * Matches exactly the four states that ConnectFlow dispatches. Keep the two in step, because any
 * other state falls into its else branch and draws no screen.
 */
fun isConnectState(state: SetupState): Boolean =
    state is SetupState.Welcome || state is SetupState.Picker || state is SetupState.OpenDoor || state is SetupState.PairingNeeded

/** Routes the connect states to their screen; the address sheet layers over any of them. */
@Composable
fun ConnectFlow(state: SetupState, extras: SetupExtras, actions: SetupActions, onReturning: () -> Unit, modifier: Modifier = Modifier) {
    when (state) {
        is SetupState.Welcome -> WelcomeScreen(state, extras, actions, onReturning, modifier)
        is SetupState.Picker -> PickerScreen(state, extras, actions, modifier)
        is SetupState.OpenDoor -> DoorScreen(state, extras, actions, modifier)
        is SetupState.PairingNeeded -> PairingScreen(state, extras, actions, modifier)
        else -> Unit
    }
    // This sits outside the when, so the sheet still appears when the state matched no screen.
    // Placing it after the screen makes it compose on top.
    if (extras.sheet == Sheet.ADDRESS) AddressSheet(extras.addressError, actions)
}

/** Renders the current stop card inline and scrolls it into view once it has been placed. */
@Composable
private fun InlineCard(extras: SetupExtras, actions: SetupActions) {
    // With no card, nothing is composed, including the requester and the effect.
    val card = extras.card ?: return
    val bring = remember { BringIntoViewRequester() }
    // Re-key on the case so each different stop card scrolls into view, while the
    // same card on re-render doesn't re-scroll.
    val placed = remember(card.case.ordinal) { mutableStateOf(false) }
    // onGloballyPositioned sets the flag on every placement, but only the first change from false
    // to true restarts this effect. So each card scrolls into view once.
    LaunchedEffect(placed.value) { if (placed.value) bring.bringIntoView() }
    // The callbacks are remembered per actions object, so StopCard receives the same lambdas
    // across recompositions.
    StopCard(
        title = card.title, body = card.body,
        primary = card.primary, onPrimary = remember(actions) { { actions.intent(SetupIntent.StopAction(StopAction.PRIMARY)) } },
        secondary = card.secondary, onSecondary = remember(actions) { { actions.intent(SetupIntent.StopAction(StopAction.SECONDARY)) } },
        primaryIcon = primaryActs(card.case),
        modifier = Modifier.padding(top = 20.dp).bringIntoViewRequester(bring).onGloballyPositioned { placed.value = true },
    )
}

private val WELCOME_COMPACT_BELOW = 680.dp
