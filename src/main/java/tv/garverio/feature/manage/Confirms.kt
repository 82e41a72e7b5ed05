/*
 * Turns each Confirm value into a confirmation question and shows it in a bottom sheet.
 * ConfirmSheetFor shows the sheet only while its confirm argument is non-null, and
 * ConfirmQuestionFor picks the title, body and button labels for that case. Both callbacks pass
 * through unchanged, so the caller decides what confirming or cancelling does. The file-wide
 * opt-in covers the experimental Material3 API.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package tv.garverio.feature.manage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.garverio.core.flows.Confirm
import tv.garverio.ui.design.component.ConfirmQuestion
import tv.garverio.ui.design.component.CytBottomSheet

@Composable
fun ColumnScope.ConfirmQuestionFor(confirm: Confirm, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Only STOP_AND_UNDO labels its cancel button as keeping going; STOP_HERE and UNDO use the
    // generic cancel text.
    when (confirm) {
        Confirm.STOP_AND_UNDO -> ConfirmQuestion(
            stringResource(R.string.confirm_stop_title),
            stringResource(R.string.confirm_stop_body),
            confirmLabel = stringResource(R.string.confirm_stop_button),
            onConfirm,
            cancelLabel = stringResource(R.string.confirm_keep_going),
            onCancel
        )

        Confirm.STOP_HERE -> ConfirmQuestion(
            stringResource(R.string.confirm_stop_here_title),
            stringResource(R.string.confirm_stop_here_body),
            confirmLabel = stringResource(R.string.confirm_stop_here_button),
            onConfirm,
            cancelLabel = stringResource(R.string.action_cancel),
            onCancel
        )

        Confirm.UNDO -> ConfirmQuestion(
            stringResource(R.string.confirm_undo_title),
            stringResource(R.string.confirm_undo_body),
            confirmLabel = stringResource(R.string.confirm_undo_button),
            onConfirm,
            cancelLabel = stringResource(R.string.action_cancel),
            onCancel
        )
    }
}

@Composable
fun ConfirmSheetFor(confirm: Confirm?, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // A null confirm means no question is pending, so no sheet is composed.
    if (confirm != null)
        // Dismissing the sheet reports through onCancel, the same callback the cancel button gets,
        // so the caller handles one cancel path.
        CytBottomSheet(onDismiss = onCancel) { ConfirmQuestionFor(confirm, onConfirm, onCancel) }
}
