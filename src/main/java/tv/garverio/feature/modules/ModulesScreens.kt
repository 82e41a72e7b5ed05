package tv.garverio.feature.modules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import tv.garverio.core.flows.IndexView
import tv.garverio.core.flows.ModulesIntent
import tv.garverio.core.flows.ModulesState
import tv.garverio.core.model.Tier
import tv.garverio.core.registry.FetchFailure
import tv.garverio.core.trust.IndexFailure
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.theme.Glow

// A signature verdict wins over a fetch failure; with neither, the index is only stale.
@Composable
fun indexFailureText(f: IndexView.Failed): String = when (f.verdict) {
    null -> if (f.fetch != null) fetchFailureText(f.fetch!!) else stringResource(R.string.index_stale_warning)
    IndexFailure.BAD_SIGNATURE -> stringResource(R.string.index_failure_bad_signature)
    IndexFailure.UNKNOWN_KEY -> stringResource(R.string.index_failure_unknown_key)
    IndexFailure.REVOKED_KEY -> stringResource(R.string.index_failure_revoked_key)
    IndexFailure.BAD_KEYS_FILE -> stringResource(R.string.index_failure_bad_keys_file)
    IndexFailure.EXPIRED -> stringResource(R.string.index_failure_expired)
    IndexFailure.ROLLBACK -> stringResource(R.string.index_failure_rollback)
    IndexFailure.MALFORMED -> stringResource(R.string.index_failure_malformed)
}

@Composable
fun fetchFailureText(f: FetchFailure): String = when (f) {
    FetchFailure.OFFLINE -> stringResource(R.string.fetch_failure_offline)
    FetchFailure.HOST_NOT_ALLOWED -> stringResource(R.string.fetch_failure_host_not_allowed)
    FetchFailure.HTTP_ERROR -> msg(R.string.fetch_failure_http_error, "code" to "")
    FetchFailure.TOO_LARGE -> stringResource(R.string.fetch_failure_too_large)
    FetchFailure.HASH_MISMATCH -> stringResource(R.string.fetch_failure_hash_mismatch)
    FetchFailure.SIZE_MISMATCH -> stringResource(R.string.fetch_failure_size_mismatch)
    FetchFailure.SIGNER_MISMATCH -> stringResource(R.string.fetch_failure_signer_mismatch)
}

@Composable
private fun tierWord(t: Tier): String = stringResource(
    when (t) {
        Tier.VERIFIED -> R.string.addmodule_tier_verified
        Tier.COMMUNITY -> R.string.addmodule_tier_community
        // Quarantined and revoked modules share the same paused wording.
        Tier.QUARANTINED, Tier.REVOKED -> R.string.addmodule_tier_paused
    },
)

@Composable
fun InstalledScreen(
    state: ModulesState,
    onIntent: (ModulesIntent) -> Unit,
    onAdd: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Id of the module awaiting remove confirmation, or null when no sheet is shown.
    var removing by rememberSaveable { mutableStateOf<String?>(null) }
    // The footer Add button is always shown, even when the empty block also offers its own Add.
    ScreenScaffold(
        theme = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
        footer = {
            PrimaryButton(
                stringResource(R.string.modules_add),
                onClick = onAdd,
            )
        },
    ) {
        // Loading is checked first so the empty block never shows while the list is still being
        // fetched.
        when {
            state.loading -> LoadingRow(stringResource(R.string.modules_loading))
            state.installed.isEmpty() -> EmptyBlock(
                title = stringResource(R.string.modules_empty_title),
                cta = stringResource(R.string.modules_add),
                onCta = onAdd,
            )
            else -> for (m in state.installed) {
                // Rows only report the id. Removal happens only after the sheet below is
                // confirmed.
                ModuleRow(m, onIntent, onConfirmRemove = { id -> removing = id })
            }
        }
    }
    // The sheet looks the module up by id on every recomposition, so it follows list changes. If
    // the id is no longer installed, the name shows as empty, but Remove still sends that id.
    removing?.let { id ->
        val m = state.installed.firstOrNull { it.id == id }
        CytBottomSheet(
            onDismiss = { removing = null },
        ) {
            // Remove sends the intent and closes the sheet straight away. It does not wait for the
            // removal to finish.
            RemoveContent(
                name = m?.name ?: "",
                tvName = state.tvName,
                onRemove = { onIntent(ModulesIntent.Remove(id)); removing = null },
                onCancel = { removing = null },
            )
        }
    }
}
