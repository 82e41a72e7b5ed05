package tv.garverio.feature.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.ModuleDetail
import tv.garverio.core.flows.ModulesIntent
import tv.garverio.core.model.Tier
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.Glow

@Composable
fun ColumnScope.TiersContent() {
    SheetHeader(stringResource(R.string.addmodule_tiers_title))
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Body(stringResource(R.string.addmodule_tiers_community))
        Body(stringResource(R.string.addmodule_tiers_verified))
        Body(stringResource(R.string.addmodule_tiers_paused))
    }
}

@Composable
fun DetailScreen(
    d: ModuleDetail,
    tvName: String,
    onIntent: (ModulesIntent) -> Unit,
    onOpenUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
    cardsOff: Boolean = false,
) {
    val m = d.module
    val v = d.version
    // Revoked and quarantined both count as paused. Together with the installed flag this picks
    // the bottom action, so a paused module that is not installed, or an active one already
    // installed, shows no button.
    val paused = m.tier == Tier.REVOKED || m.tier == Tier.QUARANTINED
    val accent = accentColor(m.accent)
    val c = CytTheme.colors
    // Falls back to the brand glow when no accent color resolves for the module.
    val glow = if (accent != null) Glow.Module(accent) else Glow.Brand

    // Installed paused modules can only be removed; available ones can be added.
    val bottom: (@Composable ColumnScope.() -> Unit)? = when {
        paused && d.installed -> { { PrimaryButton(stringResource(R.string.modules_remove)) { onIntent(ModulesIntent.Remove(m.id)) } } }
        // The label fills its "tv" placeholder with tvName.
        !paused && !d.installed -> { { PrimaryButton(msg(R.string.module_add, "tv" to tvName)) { onIntent(ModulesIntent.Add(m.id)) } } }
        else -> null
    }

    // Back goes out as a CloseDetail intent instead of navigating here.
    ScreenScaffold(glow = glow, modifier = modifier, top = { CytTopBar(onBack = { onIntent(ModulesIntent.CloseDetail) }) }, bottom = bottom) {
        DetailContent(
            m = m,
            accent = accent,
            c = c,
            paused = paused,
            d = d,
            cardsOff = cardsOff,
            v = v,
            onOpenUrl = onOpenUrl,
        )
    }
}
