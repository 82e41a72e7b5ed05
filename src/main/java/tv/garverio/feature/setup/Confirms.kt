/*
 * Picks the title, body and button texts for each Confirm value and shows them as a question.
 * ConfirmSheetFor opens a CytBottomSheet for any non-null value, and its content calls
 * ConfirmQuestionFor with the same callbacks. The sheet stays up for as long as the caller keeps
 * passing that value, so hiding it means passing null.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package tv.garverio.feature.setup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.garverio.core.flows.Confirm
import tv.garverio.ui.design.component.ConfirmQuestion
import tv.garverio.ui.design.component.CytBottomSheet

/**
 * Renders the question for [confirm] inside a bottom sheet's content slot.
 */
@Composable
fun ColumnScope.ConfirmQuestionFor(confirm: Confirm, onConfirm: () -> Unit, onCancel: () -> Unit) =
    when (confirm) {
        // The when is the function's result, so any new Confirm value needs its own branch here.
        Confirm.UNDO -> ConfirmQuestion(
            title = stringResource(R.string.confirm_undo_title),
            body = stringResource(R.string.confirm_undo_body),
            confirmLabel = stringResource(R.string.confirm_undo_button),
            onConfirm = onConfirm,
            cancelLabel = stringResource(R.string.action_cancel),
            onCancel = onCancel,
        )

        Confirm.STOP_HERE -> ConfirmQuestion(
            title = stringResource(R.string.confirm_stop_here_title),
            body = stringResource(R.string.confirm_stop_here_body),
            confirmLabel = stringResource(R.string.confirm_stop_here_button),
            onConfirm = onConfirm,
            cancelLabel = stringResource(R.string.action_cancel),
            onCancel = onCancel,
        )

        // Only this case swaps the shared action_cancel label for confirm_keep_going.
        Confirm.STOP_AND_UNDO -> ConfirmQuestion(
            title = stringResource(R.string.confirm_stop_title),
            body = stringResource(R.string.confirm_stop_body),
            confirmLabel = stringResource(R.string.confirm_stop_button),
            onConfirm = onConfirm,
            cancelLabel = stringResource(R.string.confirm_keep_going),
            onCancel = onCancel,
        )
    }

/** Shows [confirm]'s question in a bottom sheet, or nothing when it is null; dismissing cancels. */
@Composable
fun ConfirmSheetFor(confirm: Confirm?, onConfirm: () -> Unit, onCancel: () -> Unit) {
    confirm?.let {
        // Dismissing the sheet and pressing cancel both call onCancel, so the caller cannot tell
        // them apart.
        CytBottomSheet(onDismiss = onCancel) { ConfirmQuestionFor(it, onConfirm, onCancel) }
    }
}
