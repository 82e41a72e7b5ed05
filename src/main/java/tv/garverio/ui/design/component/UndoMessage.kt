package tv.garverio.ui.design.component

import androidx.compose.runtime.Stable

/** A message held by [UndoSnackbarState]; [onAction] runs when its action is taken. */
@Stable
class UndoMessage(
    val id: Long,
    val message: String,
    val actionLabel: String?,
    val onAction: () -> Unit,
)
