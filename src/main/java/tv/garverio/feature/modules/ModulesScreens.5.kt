package tv.garverio.feature.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.CheckState
import tv.garverio.ui.design.component.ModuleHero
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.InfoChip
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.rememberEmphasis
import tv.garverio.ui.design.component.ltr
import tv.garverio.ui.design.theme.CytTheme

// Detail screen for one module: hero, status notes, chips, what it can do, who made it, and links.
@Composable
private fun DetailScreen(vm: ModulesViewModel, id: String, onBack: () -> Unit, onOpenUrl: (String) -> Unit, devMode: Boolean) {
    // Keyed on id, so the detail loads again only when the id changes, not on every recomposition.
    LaunchedEffect(id) { vm.loadDetail(id) }
    val st by vm.state.collectAsState()
    val d = st.detail
    // Until a detail is loaded only a centred spinner is drawn, and the early return keeps the
    // rest from reading a null detail.
    if (d == null) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(24.dp))
        }
        return
    }
    val m = d.module; val v = d.version; val c = CytTheme.colors
    val accent = run {
        // A missing brandHex, or one parseColor rejects by throwing, gives null, so the hero falls
        // back to glowBrand.
        val s = m.brandHex ?: return@run null
        runCatching { Color(android.graphics.Color.parseColor(s)) }.getOrNull()
    }
    // Paused is a visible state with a reason, not an error.
    val paused = m.status == "paused" || m.status == "removed"
    // Only card modules are affected when cards are switched off.
    val cardsOff = m.type == "card" && !st.cardsEnabled
    ScreenScaffold(onBack = onBack) {
        ModuleHero(m.name, m.oneLine, accent ?: c.glowBrand, Modifier.padding(top = 8.dp),
            badge = if (m.type == "card") stringResource(R.string.module_hero_badge) else null)
        ScreenTitle(m.name, Modifier.padding(top = 16.dp))
        Body(m.description, Modifier.padding(top = 4.dp))
        // Both the outside-store note and the cards notice are hidden for paused or removed
        // modules and for installed ones.
        if (!paused && !d.installed) Body(stringResource(R.string.module_outside_store),
            Modifier.padding(top = 8.dp))
        if (cardsOff && !paused && !d.installed) {
            Body(stringResource(R.string.module_add_turns_cards_on), Modifier.padding(top = 8.dp),
                color = c.textPrimary)
        }
        FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            moduleChips(m.tier, m.licence, v.artifact.size).forEach { InfoChip(it) }
        }
        // For paused or removed modules the description is shown as the reason in the warning
        // banner.
        if (paused) Banner(msg(R.string.module_paused_reason, "reason" to m.description),
            BannerTone.WARNING, Modifier.padding(top = 16.dp))

        SectionLabel(stringResource(R.string.module_what_title))
        Column(Modifier.padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            v.permissions.forEach {
                // Screen readers get the full "can" sentence while the visible line keeps the
                // plain words.
                val can = msg(R.string.module_perm_can_cd, "statement" to it.plainWords)
                CheckLine(it.plainWords,
                    Modifier.semantics { contentDescription = can }, checked = true)
            }
            if (v.networkStatement.isNotBlank()) CheckLine(v.networkStatement, checked = true)
            // Only the "service" type is said to run in the background, and every other type gets
            // the no-background line.
            if (m.type == "service") CheckLine(
                msg(R.string.module_runs_background, "reason" to m.oneLine), checked = true)
            else CheckLine(stringResource(R.string.module_no_background), state = CheckState.NONE)
        }
        SectionLabel(stringResource(R.string.module_who_title))
        Column(Modifier.padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(rememberEmphasis(
                msg(R.string.module_maker, "handle" to m.publisher), m.publisher),
                color = c.textSecondary, style = CytTheme.type.bodyMedium)
            Body(msg(R.string.module_version_line, "version" to v.versionName, "date" to v.releasedAt))
            val k = ltr(d.key12)
            Text(rememberEmphasis(msg(R.string.module_key_line, "key" to k), k), color = c.textSecondary,
                style = CytTheme.type.bodyMedium)
            // The check count is the number of permissions listed above, so the two always agree.
            Body(msg(R.string.module_checks, "count" to v.permissions.size))
            Body(stringResource(R.string.module_not_reviewed))
        }
        FlowRow(Modifier.padding(top = 8.dp, bottom = 16.dp)) {
            TertiaryButton(stringResource(R.string.module_source),
                { onOpenUrl("https://code.example/modules/${m.slug}") })
            TertiaryButton(stringResource(R.string.module_report),
                { onOpenUrl("https://code.example/issues/new?labels=priority:now,module:${m.slug}&template=tweak-request.yml") })
        }
    }
}
