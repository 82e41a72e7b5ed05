/*
 * Shows the customise sheet for a found setup state at 94% of screen height, plus an optional
 * second "why" sheet. Undo-snackbar and plus-choice state, and the why flag, are remembered here
 * and passed into the sheet content, which can set the flag.
 */
package tv.garverio.feature.setup

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.rememberPlusChoiceGuard
import tv.garverio.ui.design.component.rememberUndoSnackbarState

@Composable
fun CustomiseSheet(
    state: SetupState.Found,
    extras: SetupExtras,
    actions: SetupActions,
    onCopyCommands: (String) -> Unit = {},
) {
    val undo = rememberUndoSnackbarState()
    val plusChoice = rememberPlusChoiceGuard()
    // Whether the secondary "why" sheet is shown on top of the customise sheet
    val why = remember { mutableStateOf(false) }

    // Dismissing sends SetupIntent.Open(null) through actions instead of hiding anything here, so
    // the caller controls whether this sheet stays composed.
    CytBottomSheet(
        onDismissRequest = { actions.intent(SetupIntent.Open(null)) }, modifier = Modifier.fillMaxHeight(0.94f),
    ) {
        customiseSheetContent(extras, state, plusChoice, actions, undo, onCopyCommands, why, this)
    }
    // Dismissing this sheet only clears the local flag, so the customise sheet stays open
    // underneath.
    if (why.value) {
        CytBottomSheet(onDismissRequest = { why.value = false }) {
            customiseWhyContent(state, this)
        }
    }
}
