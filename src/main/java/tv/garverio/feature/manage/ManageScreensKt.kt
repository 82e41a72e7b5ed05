package tv.garverio.feature.manage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.AppSettingsIntent
import tv.garverio.core.flows.AppSettingsState
import tv.garverio.core.flows.TvSettingsIntent
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.theme.Glow

@Composable
fun ColumnScope.ForgetContent(
    tvName: String,
    onIntent: (TvSettingsIntent) -> Unit,
) {
    // The title fills the "tv" placeholder with tvName.
    SheetHeader(msg(R.string.tvsettings_forget_title, "tv" to tvName))
    Body(stringResource(R.string.tvsettings_forget_explain), Modifier.padding(top = 8.dp))
    ActionColumn(Modifier.padding(top = 20.dp)) {
        PrimaryButton(
            stringResource(R.string.tvsettings_forget_confirm),
            remember(onIntent) { { onIntent(TvSettingsIntent.Forget) } },
        )
        // Cancel takes the initial focus rather than Forget, so an immediate press dismisses the
        // sheet instead of forgetting the TV.
        TertiaryButton(
            stringResource(R.string.action_cancel),
            remember(onIntent) { { onIntent(TvSettingsIntent.CancelForget) } },
            autoFocus = true,
        )
    }
}

@Composable
fun AppSettingsScreen(
    state: AppSettingsState,
    onIntent: (AppSettingsIntent) -> Unit,
    onBack: () -> Unit,
    onOpenRelease: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Which info sheet is open survives configuration changes
    var showLicences by rememberSaveable { mutableStateOf(false) }
    var showPrivacy by rememberSaveable { mutableStateOf(false) }
    ScreenScaffold(
        tone = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
    ) {
        AppSettingsScreenBody(
            state, showLicences, showPrivacy, onIntent, onOpenRelease,
            { showLicences = true }, { showLicences = false },
            { showPrivacy = true }, { showPrivacy = false },
        )
    }
    // Each info sheet has its own flag. It closes only through its dismiss request or the close
    // callback passed to the body.
    if (showLicences) {
        CytBottomSheet(
            onDismissRequest = { showLicences = false },
        ) {
            LicencesContent()
        }
    }
    if (showPrivacy) {
        CytBottomSheet(
            onDismissRequest = { showPrivacy = false },
        ) {
            PrivacyContent(state)
        }
    }
    // Unlike the info sheets, this sheet follows state.confirm. Dismissing sends CancelConfirm,
    // and the sheet stays shown until the state holder sets confirm to null.
    state.confirm?.let { confirm ->
        CytBottomSheet(
            onDismissRequest = { onIntent(AppSettingsIntent.CancelConfirm) },
        ) {
            ConfirmContent(confirm, state, onIntent)
        }
    }
}
