/*
 * Shows a found setup plan in a bottom sheet with a scrolling customise list, an undo snackbar, a
 * safety line and a button to start the clean. The list's show-why callback sets the local flag
 * whyOpen, which opens a second sheet with WhyContent. The start button hands plusChoice whether
 * FreePrivacyPolicy rejects the plan, along with a continuation that sends the setup intents.
 */
package tv.garverio.feature.setup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.FreePrivacyPolicy
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.planner.switchOffCount
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.SafetyLine
import tv.garverio.ui.design.component.UndoSnackbarHost
import tv.garverio.ui.design.component.UndoSnackbarState

@Composable
private fun CustomiseSheet(
    state: SetupState.Found,
    extras: SetupExtras,
    actions: SetupActions,
    plusChoice: (Boolean, () -> Unit) -> Unit,
    undo: UndoSnackbarState,
    onCopyCommands: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The flag is remembered only while this composable stays in composition, so the why sheet
    // starts closed each time the customise sheet is shown again.
    var whyOpen by remember { mutableStateOf(false) }

    CytBottomSheet(onDismiss = onDismiss) {
        // The weight lets this box take the height left over, which keeps the safety line and
        // button below the scrolling list.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                CustomiseContent(
                    state = state,
                    extras = extras,
                    actions = actions,
                    undo = undo,
                    onCopyCommands = onCopyCommands,
                    onShowWhy = { whyOpen = true },
                )
            }
            // The snackbar is drawn after the Column in the same Box, so it sits on top of the
            // list's bottom edge.
            UndoSnackbarHost(undo, Modifier.align(Alignment.BottomCenter))
        }

        SafetyLine(stringResource(R.string.found_safety), Modifier.padding(top = 12.dp, bottom = 10.dp))
        // The button is enabled only when the plan switches at least one thing off, so a count of
        // 0 disables it.
        val switchOff = state.plan.summary.switchOffCount
        // Offers plus when the free policy does not allow this plan, then starts the clean.
        PrimaryButton(
            text = stringResource(R.string.found_make_clean),
            busy = extras.starting,
            enabled = switchOff > 0,
            onClick = {
                val allow = FreePrivacyPolicy.allows(state.plan.kind, state.plan.steps.map { it.op }, !state.plan.sections.isEmpty())
                plusChoice(!allow) {
                    // These intents are sent in this order, and only when plusChoice runs the
                    // continuation it was given.
                    actions.intent(SetupIntent.Open(null))
                    actions.intent(SetupIntent.MakeItClean)
                }
            },
        )
    }

    // The why sheet opens over the customise sheet.
    if (whyOpen) {
        CytBottomSheet(onDismiss = { whyOpen = false }) {
            WhyContent(state)
        }
    }
}
