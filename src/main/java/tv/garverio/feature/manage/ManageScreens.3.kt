package tv.garverio.feature.manage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.OpenWrite
import tv.garverio.core.flows.OpenWriteAction
import tv.garverio.core.flows.Reach
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.StepCard
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.component.TvStatus
import tv.garverio.ui.design.component.TvStatusChip

@Composable
fun DebugStepSheet(
    reach: Reach,
    onCancel: () -> Unit,
) {
    val name = when (reach) {
        is Reach.NeedsDebugging -> reach.tvName
        is Reach.Connecting -> reach.tvName
        is Reach.AwaitingAllow -> reach.tvName
        is Reach.WrongNetwork -> reach.tvName
        // Nothing to show while idle.
        Reach.Idle -> return
    }
    // Dismissing the sheet is handled as a cancel, so swipe-away and the cancel button reach the
    // same callback.
    CytBottomSheet(onDismiss = onCancel) {
        // Only Reach.Connecting sets connecting; NeedsDebugging, AwaitingAllow and WrongNetwork
        // all show the waiting text.
        DebugStepContent(
            tvName = name,
            connecting = reach is Reach.Connecting,
            onCancel = onCancel,
        )
    }
}

/**
 * Declared on ColumnScope so the cancel button can use align(Alignment.CenterHorizontally);
 * callers must compose it inside a Column.
 */
@Composable
fun ColumnScope.DebugStepContent(
    tvName: String,
    connecting: Boolean,
    onCancel: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The chip stays WAITING even while connecting; only the live line text changes.
        TvStatusChip(tvName, TvStatus.WAITING)
    }
    StepCard(
        step = stringResource(R.string.debugstep_title),
        description = stringResource(R.string.debugstep_body),
        modifier = Modifier.padding(top = 16.dp),
    )
    Body(
        text = stringResource(R.string.debugstep_note),
        modifier = Modifier.padding(start = 4.dp, top = 12.dp, end = 4.dp),
    )
    val waiting = stringResource(
        if (connecting) R.string.debugstep_connecting else R.string.debugstep_waiting,
    )
    LiveLine(
        text = waiting,
    )
    TertiaryButton(
        text = stringResource(R.string.action_cancel),
        onClick = onCancel,
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = 12.dp),
        compact = true,
    )
}

/**
 * onReport defaults to a no-op, so callers with nothing to report can leave it out.
 */
@Composable
fun OpenWriteSheet(
    open: OpenWrite,
    onAction: (OpenWriteAction) -> Unit,
    onOpenSetup: () -> Unit,
    onDismiss: () -> Unit,
    onReport: () -> Unit = {},
) {
    CytBottomSheet(onDismiss = onDismiss) {
        OpenWriteContent(open, onAction, onOpenSetup, onDismiss, onReport = onReport)
    }
}
