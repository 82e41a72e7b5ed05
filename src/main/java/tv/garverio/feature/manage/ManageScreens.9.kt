package tv.garverio.feature.manage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.AppConfirm
import tv.garverio.core.flows.AppSettingsIntent
import tv.garverio.core.flows.AppSettingsState
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.HairlineDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.NavRow
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.theme.CytTheme

// Privacy sheet content of the app settings screen; online when update checks or add-ons are on.
@Composable
internal fun ColumnScope.appSettingsPrivacySection(state: AppSettingsState) {
    // Only when both update checks and add-ons are off is the offline wording shown.
    PrivacyContent(online = state.updateCheck || state.addOns)
}

@Composable
private fun ColumnScope.appSettingsConfirm(
    what: AppConfirm,
    state: AppSettingsState,
    onIntent: (AppSettingsIntent) -> Unit,
) {
    // Of the state, only the working flag is passed on.
    ConfirmContent(what = what, working = state.working, onIntent = onIntent)
}

// ----- Licences --------------------------------------------------------------

@Composable
fun ColumnScope.LicencesContent() {
    SheetHeader(stringResource(R.string.appsettings_licences))
    ListGroup(modifier = Modifier.padding(top = 16.dp)) {
        val items = AppSettingsCollaborators
        items.forEachIndexed { i, line ->
            NavRow(
                title = line.name,
                supporting = line.licence,
            )
            // Dividers go only between rows: three collaborators give two dividers, and an empty
            // list draws none.
            if (i < items.lastIndex) HairlineDivider(endInset = true)
        }
    }
}

// ----- Privacy ---------------------------------------------------------------

@Composable
fun ColumnScope.PrivacyContent(online: Boolean = true) {
    SheetHeader(stringResource(R.string.appsettings_privacy))
    // The online flag picks only the body text; the header is the same either way.
    val text = stringResource(if (online) R.string.appsettings_privacy_text else R.string.appsettings_privacy_text_offline)
    Body(text, modifier = Modifier.padding(top = 8.dp), color = CytTheme.colors.textPrimary)
}

// ----- Confirm ---------------------------------------------------------------

@Composable
fun ColumnScope.ConfirmContent(
    what: AppConfirm,
    working: Boolean,
    onIntent: (AppSettingsIntent) -> Unit,
) {
    // Every value other than RESET_KEY gets the delete-all title, note, button text and intent.
    val reset = what == AppConfirm.RESET_KEY
    SheetHeader(stringResource(if (reset) R.string.appsettings_reset_key_title else R.string.appsettings_delete_all_title))
    Body(
        text = stringResource(if (reset) R.string.appsettings_reset_key_note else R.string.appsettings_delete_all_note),
        modifier = Modifier.padding(top = 8.dp),
    )
    ActionColumn(modifier = Modifier.padding(top = 20.dp)) {
        // Disabled while working, so a repeated tap cannot send ResetKey or DeleteEverything a
        // second time during the same run.
        PrimaryButton(
            text = stringResource(if (reset) R.string.appsettings_reset_key_confirm else R.string.appsettings_delete_all_confirm),
            onClick = { onIntent(if (reset) AppSettingsIntent.ResetKey else AppSettingsIntent.DeleteEverything) },
            enabled = !working,
        )
        // Cancel stays enabled even while working.
        TertiaryButton(
            text = stringResource(R.string.action_cancel),
            onClick = { onIntent(AppSettingsIntent.CancelConfirm) },
            fullWidth = true,
        )
    }
}
