/*
 * Builds two setup-flow screens: a countdown check that asks the user to confirm what they see,
 * and a stopped screen with a details sheet and a confirmation sheet. Stop actions pass through
 * handleStopAction. Actions that need confirmation are held in the saveable asking state until
 * ConfirmSheetFor confirms or dismisses them. The rest are sent to SetupActions as intents right
 * away.
 */
package tv.garverio.feature.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import tv.garverio.core.engine.RunState
import tv.garverio.core.flows.Confirmations
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.StopAction
import tv.garverio.core.flows.StopCard
import tv.garverio.ui.design.component.CountdownConfirm
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.theme.Glow

/**
 * Maps the awaiting-confirm run onto CountdownConfirm. The yes and no lambdas are remembered per
 * actions, so they stay the same object across recompositions until actions changes.
 */
@Composable
internal fun ColumnScope.checkScreenContent(
    shot: ImageBitmap?,
    inDock: List<*>,
    dock: String,
    run: RunState.AwaitingConfirm,
    remaining: Long,
    total: Long,
    actions: SetupActions,
) {
    CountdownConfirm(
        overline = stringResource(R.string.check_overline),
        title = stringResource(R.string.check_title),
        screenshot = shot,
        thumbnailCd = msg(R.string.check_thumbnail_cd, "count" to inDock.size),
        thumbnailNote = "$dock ${stringResource(R.string.check_thumbnail_note)}",
        pressHome = stringResource(R.string.check_press_home),
        homeChecked = stringResource(R.string.check_live_ok),
        verified = run.homeCheck == true,
        secondsLeft = remaining,
        secondsTotal = total,
        countdownText = stringResource(R.string.check_countdown_text),
        yesText = stringResource(R.string.check_yes),
        noText = stringResource(R.string.check_no),
        onYes = remember(actions) { { actions.intent(SetupIntent.YesISeeIt) } },
        onNo = remember(actions) { { actions.intent(SetupIntent.NoPutItBack) } },
        noThumbnailNote = "$dock ${stringResource(R.string.check_no_thumbnail_note)}",
    )
}

/**
 * The details sheet and the confirmation sheet are drawn after the scaffold, as siblings in the
 * same composition.
 */
@Composable
fun StoppedScreen(
    state: SetupState.Stopped,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
    /** Report action; a no-op by default. */
    onReport: () -> Unit = {},
) {
    val card = state.card
    // rememberSaveable keeps the sheet open across configuration changes.
    var detailsShown by rememberSaveable { mutableStateOf(false) }
    // Keyed on card.case, so a different stop case starts with no pending action instead of
    // carrying the old one over.
    var asking by rememberSaveable(card.case) { mutableStateOf<StopAction?>(null) }

    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = @Composable { TopBar(extras) },
        content = {
            stoppedContent(
                card = card,
                extras = extras,
                asking = asking,
                actions = actions,
                detailsShown = detailsShown,
                onReport = onReport,
                onAction = { action -> handleStopAction(card, actions, { asking = it }, action) },
            )
        },
    )

    if (detailsShown) {
        CytBottomSheet(
            onDismissRequest = { detailsShown = false },
            content = { stoppedSheetContent(extras) },
        )
    }

    // Reading the delegated state into a local gives one fixed value for both the lookup and the
    // remembered onConfirm.
    val pending = asking
    ConfirmSheetFor(
        confirm = pending?.let { Confirmations.forStopAction(card.case, it) },
        onConfirm = remember(pending, actions) { { confirmPendingStop(pending, askingStopAction = { asking = it }, actions) } },
        onDismiss = remember { { asking = null } },
    )
}

// Actions that need confirmation are parked in the confirm sheet; the rest go straight to the flow.
private fun handleStopAction(
    card: StopCard,
    actions: SetupActions,
    asking: (StopAction?) -> Unit,
    action: StopAction,
) {
    // The lookup is keyed on both card.case and action, so the same action may be confirmed for
    // one case and sent directly for another.
    if (Confirmations.forStopAction(card.case, action) != null) asking(action)
    else actions.intent(SetupIntent.StopAction(action))
}
