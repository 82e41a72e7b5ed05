package tv.garverio.feature.modules

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.ModulesIntent
import tv.garverio.core.flows.ModulesState
import tv.garverio.core.flows.UpdateConsent
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.component.TopBarAction
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.Glow

@Composable
fun InstalledScreen(
    state: ModulesState,
    onIntent: (ModulesIntent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the id of the module awaiting removal confirmation, and null while no sheet is open.
    // It is saveable so an open sheet survives recreation.
    val removing = rememberSaveable { mutableStateOf<String?>(null) }
    // Resolved here and passed into the removal sheet as its "tv" argument.
    val tvName = stringResource(R.string.profile_this_tv)
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = {
            CytTopBar(
                title = stringResource(R.string.modules_title),
                actions = { TopBarAction(Icons.Filled.Add, stringResource(R.string.modules_add), onClick = { onIntent(ModulesIntent.GoAdd) }) },
            )
        },
    ) {
        // A pending consent is shown in place of the installed list.
        val c = state.pendingConsent
        if (c != null) {
            ConsentContent(c, onIntent)
        } else {
            state.installed.forEach { m ->
                InstalledRow(
                    row = m,
                    onUpdate = { onIntent(ModulesIntent.Update(m.id)) },
                    onRemove = { removing.value = m.id },
                    onOpen = { onIntent(ModulesIntent.ShowCard(m.id)) },
                )
            }
        }
    }
    // The sheet is composed after the scaffold so it draws over the screen. Confirming sends
    // Remove and then clears the id, which closes the sheet.
    removing.value?.let { id ->
        val m = state.installed.find { it.id == id }
        CytBottomSheet(
            onDismiss = { removing.value = null },
            content = { RemoveContent(m?.name ?: id, tvName,
            { onIntent(ModulesIntent.Remove(id)); removing.value = null },
            { removing.value = null }) },
        )
    }
}

@Composable
fun ColumnScope.RemoveContent(name: String, tvName: String, onRemove: () -> Unit, onCancel: () -> Unit) {
    SheetHeader(
        title = msg(R.string.modules_remove_title, "name" to name, "tv" to tvName),
    )
    Body(stringResource(R.string.modules_remove_body), Modifier.padding(top = 8.dp))
    ActionColumn(Modifier.padding(top = 20.dp)) {
        PrimaryButton(stringResource(R.string.modules_remove_confirm), onRemove)
        TertiaryButton(stringResource(R.string.action_cancel), onCancel, fullWidth = true)
    }
}

@Composable
fun ColumnScope.ConsentContent(c: UpdateConsent, onIntent: (ModulesIntent) -> Unit) {
    // Added permissions are listed by their plain words, comma-separated: two entries "a" and "b"
    // read "a, b".
    Body(
        msg(
            R.string.modules_update_consent,
            "name" to c.name,
            "version" to c.version,
            "permissions" to c.added.joinToString(", ") { it.plainWords },
        ),
        Modifier.padding(top = 12.dp),
        color = CytTheme.colors.textPrimary,
    )
    ActionColumn(Modifier.padding(top = 20.dp)) {
        PrimaryButton(stringResource(R.string.modules_update), { onIntent(ModulesIntent.ConfirmUpdate) })
        TertiaryButton(stringResource(R.string.modules_update_skip), { onIntent(ModulesIntent.SkipUpdate) }, fullWidth = true)
    }
}

@Composable
fun AddScreen(
    state: ModulesState,
    onIntent: (ModulesIntent) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // True while the tiers sheet is open. Dismissing resets it, and saving it keeps the sheet open
    // across recreation.
    var tiers by rememberSaveable { mutableStateOf(false) }
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
    ) {
        AddContent(state, onIntent, onShowTiers = { tiers = true })
    }
    if (tiers) {
        CytBottomSheet(
            onDismiss = { tiers = false },
            content = { TiersContent() },
        )
    }
}
