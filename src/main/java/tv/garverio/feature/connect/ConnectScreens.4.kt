/*
 * Builds the TV setup step for the door flow: a scaffold whose top bar shows the TV's name and
 * status chip, whose bottom bar depends on the door phase, and whose body is the brand list. Every
 * user choice goes out through SetupActions, either as an intent or as back. Two saveable flags,
 * for the help sheet and the brand list, live here and survive configuration changes.
 */
package tv.garverio.feature.connect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import tv.garverio.core.flows.ChipState
import tv.garverio.core.flows.DoorPhase
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.SecondaryButton
import tv.garverio.ui.design.component.TvStatusChip
import tv.garverio.ui.design.theme.Glow

@Composable
fun DoorScreen(
    state: SetupState.OpenDoor,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
) {
    // The first non-null name wins, and an empty host becomes null. For example, with every source
    // null and host "", tvName is null and the top bar shows no chip.
    val tvName = extras.tvName ?: state.tv.friendlyName ?: state.tv.model
        ?: extras.identity?.model ?: state.tv.host.ifEmpty { null }
    var showNotSeen by rememberSaveable { mutableStateOf(false) }
    // The brand list opens directly when the family is unknown, otherwise it stays
    // collapsed.
    var brandsOpen by rememberSaveable {
        // Read once at first composition. A later change to state.family does not reopen or close
        // the list.
        mutableStateOf(state.family == "unknown")
    }
    // In the allow phase, the only action is "I don't see it".
    val allowBar: @Composable ColumnScope.() -> Unit = {
        SecondaryButton(
            text = stringResource(R.string.allow_dont_see),
            onClick = { showNotSeen = true },
        )
    }
    // While we confirm the brand, the two answers are here: yes and no.
    val identityBar: @Composable ColumnScope.() -> Unit = {
        ActionColumn {
            // Confirm and reject only send intents, and the flow decides the next state.
            PrimaryButton(
                text = stringResource(R.string.identity_yes),
                onClick = { actions.intent(SetupIntent.ConfirmIdentity) },
            )
            SecondaryButton(
                text = stringResource(R.string.identity_no),
                onClick = { actions.intent(SetupIntent.RejectIdentity) },
            )
        }
    }
    // A missing chip shows as WAITING. The toggle lambda is remembered so one instance is reused,
    // and it still flips the current saved flag.
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = {
            CytTopBar(
                onBack = { actions.back() },
                trailing = {
                    tvName?.let { TvStatusChip(it, (extras.chip ?: ChipState.WAITING).toTvStatus()) }
                },
            )
        },
        bottomBar = when (state.phase) {
            // Every other phase gets no bottom bar.
            DoorPhase.ALLOW -> allowBar
            DoorPhase.IDENTITY -> identityBar
            else -> null
        },
        content = {
            DoorScreenBrands(
                state = state,
                extras = extras,
                actions = actions,
                tvName = tvName,
                open = brandsOpen,
                onToggle = remember { { brandsOpen = !brandsOpen } },
            )
        },
    )
    // Drawn after the scaffold so the sheet sits over the whole screen.
    if (showNotSeen) {
        CytBottomSheet(
            onDismiss = { showNotSeen = false },
            content = { DoorScreenSheet(extras, actions, onDismiss = { showNotSeen = false }) },
        )
    }
}
