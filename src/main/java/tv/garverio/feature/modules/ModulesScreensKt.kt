package tv.garverio.feature.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.IndexView
import tv.garverio.core.flows.ModulesIntent
import tv.garverio.core.flows.ModulesState
import tv.garverio.core.model.Tier
import tv.garverio.ui.design.component.CytTextField
import tv.garverio.ui.design.component.ModuleCard
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.theme.CytTheme

private val titleTop = Modifier


@Composable
fun ColumnScope.addScreenContent(state: ModulesState, onIntent: (ModulesIntent) -> Unit, tiers: MutableState<Boolean>) {
    ScreenTitle(msg(R.string.addmodule_title, "tv" to state.tvName), titleTop)
    val query = state.query
    // Remembered so the text field gets the same callback on every recomposition until onIntent
    // changes.
    val onSearch = remember(onIntent) { { s: String -> onIntent(ModulesIntent.Search(s)) } }
    CytTextField(query, onSearch, stringResource(R.string.addmodule_search_hint), Modifier.padding(top = 16.dp))
    IndexNotice(state.index, onIntent)
    // The empty message waits until the index has stopped loading, so an unfinished search is not
    // shown as "no modules".
    if (state.index !is IndexView.Loading && state.filtered.isEmpty()) {
        Body(stringResource(R.string.addmodule_empty), Modifier.padding(start = 4.dp, top = 16.dp))
    }
    Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (m in state.filtered) {
            // Modules whose accent gives no color use the brand glow.
            val accent = accentColor(m.accent) ?: CytTheme.colors.glowBrand
            // Keyed on the module as well as onIntent, so each card's callback opens its own
            // module's id and is rebuilt when that module changes.
            val onOpen = remember(onIntent, m) { { onIntent(ModulesIntent.Open(m.id)) } }
            ModuleCard(m.name, m.oneLine, moduleChips(m.tier, m.licence, m.sizeBytes), accent, onOpen)
        }
    }
    Body(stringResource(R.string.addmodule_footer), Modifier.padding(start = 4.dp, top = 20.dp, end = 4.dp))
    // This only ever sets the shared flag to true; nothing here sets it back to false.
    val onTiers = remember(tiers) { { tiers.value = true } }
    TertiaryButton(stringResource(R.string.addmodule_footer_link), onTiers, Modifier.padding(bottom = 16.dp))
}

// These chips describe the module: its tier, an open-source marker and its size.
@Composable
private fun moduleChips(tier: Tier, licence: String, sizeBytes: Long?): List<String> = listOfNotNull(
    tierWord(tier),
    if (!licence.isBlank()) stringResource(R.string.addmodule_open_source) else null,
    sizeBytes?.let { msg(R.string.addmodule_size, "size" to megabytes(it)) },
)
