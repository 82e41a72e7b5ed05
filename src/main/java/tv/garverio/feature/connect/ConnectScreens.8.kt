/*
 * Builds the connect flow's identity, not-seen and pairing content from shared setup data, using
 * design-system components laid out with fixed top padding. PairingScreen holds one saved flag
 * that decides whether the steps sheet is shown over the page. The card's secondary action sets
 * that flag, and closing the sheet clears it. Navigation is handed to SetupActions.back.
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
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupState
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.StopCard
import tv.garverio.ui.design.component.TvThumbnail
import tv.garverio.ui.design.theme.Glow

// Identity, not-seen and pairing composables of the connect screens, with their layout
// and the actions they offer.

/** Identity — the friendly name plus a last-4 serial, followed by a screenshot thumbnail that is always shown. */
@Composable
private fun IdentityContent(extras: SetupExtras) {
    // Identity can be null; then the detail line is skipped and the thumbnail receives a null
    // screenshot.
    val id = extras.identity
    ScreenTitle(stringResource(R.string.identity_question), modifier = Modifier.padding(top = 8.dp))
    // The friendly name falls back to the model, so a TV with no stored name still reads as its
    // model plus the last four serial digits.
    id?.let {
        Lead(
            msg(R.string.identity_detail, "name" to (extras.tvName ?: it.model), "serial" to it.serialLast4),
            modifier = Modifier.padding(top = 12.dp),
        )
    }
    // The thumbnail is emitted whether or not identity exists, so the layout keeps the same shape
    // in both cases.
    val bitmap = rememberPng(id?.screenshot)
    TvThumbnail(
        bitmap = bitmap,
        contentDescription = stringResource(R.string.identity_screenshot_cd),
        modifier = Modifier.padding(top = 20.dp),
    )
    Body(stringResource(R.string.identity_body), modifier = Modifier.padding(start = 4.dp, top = 16.dp))
}

/** Not-seen — explanatory copy, switching to a restart guide after 3 misses. */
@Composable
fun NotSeenContent(retries: Int, onAsk: () -> Unit) {
    SheetHeader(title = stringResource(R.string.notseen_title))
    // Retries from 0 to 2 show the three hidden, cancelled and greyed hints. From 3 upward, the
    // restart guide replaces them. Both branches call onAsk to try again.
    if (retries >= 3) {
        Body(stringResource(R.string.notseen_restart), modifier = Modifier.padding(top = 12.dp))
        PrimaryButton(
            text = stringResource(R.string.notseen_restarted),
            onClick = onAsk,
            modifier = Modifier.padding(top = 20.dp),
        )
    } else {
        Body(stringResource(R.string.notseen_hidden), modifier = Modifier.padding(top = 12.dp))
        Body(stringResource(R.string.notseen_cancelled), modifier = Modifier.padding(top = 12.dp))
        Body(stringResource(R.string.notseen_greyed), modifier = Modifier.padding(top = 12.dp))
        PrimaryButton(text = stringResource(R.string.notseen_ask_again), onClick = onAsk, modifier = Modifier.padding(top = 20.dp))
    }
}

/**
 * Pairing — a STOP card for the step the app cannot do itself: pairing the phone with
 * the TV. Its secondary action, "Show me the steps", opens a [CytBottomSheet] over this
 * page with the walkthrough; the primary action goes back.
 */
@Composable
fun PairingScreen(
    state: SetupState.PairingNeeded,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the open sheet open across recreation, such as a rotation, so the
    // user stays in the walkthrough.
    var steps by rememberSaveable { mutableStateOf(false) }
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = { actions.back() }) },
    ) {
        // The dismiss slot is reused to open the steps sheet rather than to close the card. busy
        // stays false because nothing runs here.
        StopCard(
            title = stringResource(R.string.pairing_title),
            body = stringResource(R.string.pairing_body),
            modifier = Modifier.padding(top = 20.dp),
            dismissLabel = stringResource(R.string.pairing_show_steps),
            onDismiss = { steps = true },
            primaryLabel = stringResource(R.string.action_back),
            onPrimary = { actions.back() },
            busy = false,
        )
    }

    // Placing the sheet after the scaffold draws it over the whole page rather than inside the
    // content column.
    if (steps) {
        CytBottomSheet(onDismiss = { steps = false }) {
            PairingStepsContent()
        }
    }
}
