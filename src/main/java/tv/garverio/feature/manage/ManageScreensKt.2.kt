package tv.garverio.feature.manage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.AppConfirm
import tv.garverio.core.flows.AppSettingsIntent
import tv.garverio.core.flows.AppSettingsState
import tv.garverio.core.flows.UpdateCheck
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.MonospaceBlock
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.SwitchRow

// Body of the app settings screen: the title, the preference switches, the
// about and key sections, and the licence, privacy, report and reset rows.
// The licence and privacy rows open their sheets by setting the given state to true.
@Composable
internal fun ColumnScope.AppSettingsScreenContent(
    state: AppSettingsState,
    onIntent: (AppSettingsIntent) -> Unit,
    onOpenRelease: () -> Unit,
    licences: MutableState<Boolean>,
    privacy: MutableState<Boolean>
) {
    ScreenTitle(text = stringResource(R.string.appsettings_title), modifier = titleTop)
    ListGroup(modifier = Modifier.padding(top = 20.dp)) {
        val largeText = state.prefs.largeTextFollowsSystem
        // Keyed on onIntent so the switch gets the same lambda across recompositions and a new one
        // only when onIntent changes.
        val onLargeText = remember(onIntent) { { on: Boolean -> onIntent(AppSettingsIntent.SetLargeText(on)) } }
        SwitchRow(label = stringResource(R.string.appsettings_large_text), checked = largeText, onCheckedChange = onLargeText, footnote = stringResource(R.string.appsettings_large_text_note))
        ListDivider()
        val haptics = state.prefs.haptics
        val onHaptics = remember(onIntent) { { on: Boolean -> onIntent(AppSettingsIntent.SetHaptics(on)) } }
        SwitchRow(label = stringResource(R.string.appsettings_haptics), checked = haptics, onCheckedChange = onHaptics, footnote = stringResource(R.string.appsettings_haptics_note))
    }
    SectionLabel(stringResource(R.string.appsettings_about))
    ListGroup {
        ListRow(title = msg(R.string.appsettings_version, "version" to state.version))
        ListDivider()
        ListRow(title = stringResource(R.string.appsettings_launcher_pin_label))
        MonospaceBlock(listOf(msg(R.string.appsettings_launcher_pin_line, "package" to state.launcherPkg, "version" to state.launcherVersion, "digest" to state.launcherDigest)), modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp))
        ListDivider()
        val keyLabel = stringResource(R.string.appsettings_key_label)
        // Any keyBacking other than exactly "STRONGBOX" or "TEE", including an empty string or a
        // different case, shows the wrapped label.
        val keySecurity = stringResource(when (state.keyBacking) { "STRONGBOX" -> R.string.appsettings_key_strongbox; "TEE" -> R.string.appsettings_key_tee; else -> R.string.appsettings_key_wrapped })
        ListRow(title = keyLabel, trailing = keySecurity)
        // An empty fingerprint leaves out the monospace block, so the key row then stands alone.
        if (state.keyFingerprint.isNotEmpty()) {
            MonospaceBlock(listOf(state.keyFingerprint), modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp))
        }
        // The whole update row and its divider appear only when updateCheck is on.
        if (state.updateCheck) {
            ListDivider()
            val update = state.update
            val checkTitle = stringResource(R.string.appsettings_check_updates)
            // Idle gives no trailing text, so the row shows just its title until a check starts.
            val checkTrailing = when (update) {
                UpdateCheck.Idle -> null
                UpdateCheck.Checking -> stringResource(R.string.appsettings_checking)
                is UpdateCheck.Available -> msg(R.string.appsettings_update_available, "version" to update.version)
                UpdateCheck.Latest -> stringResource(R.string.appsettings_up_to_date)
                UpdateCheck.Failed -> stringResource(R.string.appsettings_update_error)
            }
            // The spinner is shown only while Checking and takes the leading slot.
            val checkLeading: (@Composable () -> Unit)? = if (update == UpdateCheck.Checking) {
                { CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) }
            } else null
            // Keyed on update so the click follows the current state: while an update is Available
            // it opens the release, otherwise it sends CheckUpdates. Without that key the first
            // lambda would be kept and the row would go on checking after a version was found.
            val checkClick = remember(update, onOpenRelease, onIntent) {
                {
                    if (update is UpdateCheck.Available) onOpenRelease() else onIntent(AppSettingsIntent.CheckUpdates)
                }
            }
            ListRow(title = checkTitle, leading = checkLeading, trailing = checkTrailing, onClick = checkClick)
        }
    }
    ListGroup(modifier = Modifier.padding(top = 12.dp)) {
        val licTitle = stringResource(R.string.appsettings_licences)
        // This only sets the flag to true; setting it back to false is left to the code that reads
        // it.
        val onLic = remember(licences) { { licences.value = true } }
        ListRow(title = licTitle, onClick = onLic)
        ListDivider()
        val prTitle = stringResource(R.string.appsettings_privacy)
        val onPr = remember(privacy) { { privacy.value = true } }
        ListRow(title = prTitle, onClick = onPr)
        ListDivider()
        val reportTitle = stringResource(R.string.appsettings_report)
        val reportTrailing = stringResource(R.string.appsettings_report_note)
        val onReport = remember(onIntent) { { onIntent(AppSettingsIntent.ReportProblem) } }
        ListRow(title = reportTitle, trailing = reportTrailing, onClick = onReport)
    }
    ListGroup(modifier = Modifier.padding(top = 12.dp, bottom = 24.dp)) {
        val resetTitle = stringResource(R.string.appsettings_reset_key)
        val resetNote = stringResource(R.string.appsettings_reset_key_note)
        // This only asks for confirmation through AppConfirm.RESET_KEY; nothing here resets the
        // key.
        val onResetKey = remember(onIntent) { { onIntent(AppSettingsIntent.Ask(AppConfirm.RESET_KEY)) } }
        ListRow(title = resetTitle, trailing = resetNote, onClick = onResetKey)
        ListDivider()
        val delTitle = stringResource(R.string.appsettings_delete_all)
        val delNote = stringResource(R.string.appsettings_delete_all_note)
        // Like reset, this only sends Ask with DELETE_EVERYTHING rather than deleting.
        val onDelAll = remember(onIntent) { { onIntent(AppSettingsIntent.Ask(AppConfirm.DELETE_EVERYTHING)) } }
        ListRow(title = delTitle, trailing = delNote, onClick = onDelAll)
    }
}
