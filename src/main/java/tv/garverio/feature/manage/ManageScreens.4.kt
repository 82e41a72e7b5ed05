package tv.garverio.feature.manage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.engine.PauseReason
import tv.garverio.core.flows.Confirmations
import tv.garverio.core.flows.OpenWrite
import tv.garverio.core.flows.OpenWriteAction
import tv.garverio.core.flows.SwitchedOffIntent
import tv.garverio.core.flows.SwitchedOffState
import tv.garverio.core.planner.PlanKind
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.Gap
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.StopCard
import tv.garverio.ui.design.component.rememberPlusChoiceGuard
import tv.garverio.ui.design.theme.Glow

/**
 * Card shown when a write to the TV was interrupted.
 *
 * A setup write offers the setup, a later reminder and a report. Any other write
 * offers carry on, undo and stop here; an action that has a confirmation asks it
 * first, and a cancelled confirmation returns to the card.
 */
@Composable
fun ColumnScope.OpenWriteContent(
    open: OpenWrite,
    onAction: (OpenWriteAction) -> Unit,
    onOpenSetup: () -> Unit,
    onDismiss: () -> Unit,
    initiallyAsking: OpenWriteAction? = null,
    onReport: () -> Unit = {},
) {
    val setup = open.kind == PlanKind.SETUP
    // Order matters: a write that took nothing shows the not-taken text even when it is a setup
    // write, and a setup write shows the setup text even after a lost connection.
    val body = when {
        // Nothing took effect: say so before anything else.
        open.notTaken ->
            stringResource(R.string.openwrite_not_taken)

        setup ->
            msg(R.string.openwrite_body_setup, "tv" to open.tvName)

        open.reason == PauseReason.CONNECTION_LOST ->
            stringResource(R.string.openwrite_body_lost)

        else -> stringResource(R.string.openwrite_body)
    }
    // The title is the same for both card layouts; only the body and buttons differ.
    val title = msg(R.string.openwrite_title, "tv" to open.tvName)
    Gap(8.dp)
    if (setup) {
        // A setup write has no undo: the card offers the setup, later, or a report.
        StopCard(
            title = title,
            body = body,
            primaryLabel = stringResource(R.string.openwrite_open_setup),
            onPrimary = onOpenSetup,
            gateLabel = stringResource(R.string.openwrite_later),
            onGate = onDismiss,
            reportLabel = stringResource(R.string.openwrite_report),
            onReport = onReport,
            stacked = false,
        )
    } else {
        // The action whose confirmation is showing, kept across configuration
        // changes and reset for each plan.
        val asking = rememberSaveable(open.planId) {
            // initiallyAsking seeds the state only when a new planId is first seen; later changes
            // to it are ignored until the plan changes.
            mutableStateOf(initiallyAsking)
        }
        val pending = asking.value
        val question = pending?.let { Confirmations.forOpenWrite(it) }
        // While the write is busy, the card is shown with the pending action still stored, so its
        // question reappears when busy ends. An action with no confirmation never shows a
        // question.
        if (pending != null && question != null && !open.busy) {
            ConfirmQuestionFor(
                question = question,
                onYes = { asking.value = null; onAction(pending) },
                onNo = { asking.value = null },
            )
        } else {
            StopCard(
                title = title,
                body = body,
                // No choice is offered while a write is in motion.
                primaryLabel = if (open.busy) null else stringResource(R.string.openwrite_carry_on),
                onPrimary = { actOpenWrite(onAction, asking, OpenWriteAction.CARRY_ON) },
                middleLabel = if (open.busy) null else stringResource(R.string.openwrite_undo),
                onMiddle = { actOpenWrite(onAction, asking, OpenWriteAction.UNDO) },
                gateLabel = if (open.busy) null else stringResource(R.string.openwrite_stop),
                onGate = { actOpenWrite(onAction, asking, OpenWriteAction.STOP_HERE) },
                busyLabel = if (open.busy) stringResource(R.string.openwrite_busy) else null,
            )
        }
    }
}

// Asks the action's confirmation first when it has one, otherwise performs it.
private fun actOpenWrite(
    onAction: (OpenWriteAction) -> Unit,
    asking: MutableState<OpenWriteAction?>,
    a: OpenWriteAction,
) {
    // Storing the action does not run it. It only switches the card to the question, and the
    // action runs on yes.
    if (Confirmations.forOpenWrite(a) != null) asking.value = a else onAction(a)
}

/**
 * Screen for a TV that has been switched off.
 */
@Composable
fun SwitchedOffScreen(
    state: SwitchedOffState,
    onIntent: (SwitchedOffIntent) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val plusChoice = rememberPlusChoiceGuard()
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
    ) { SwitchedOffContent(state, onIntent, plusChoice, this) }
}
