/*
 * Draws the modules feature as Compose screens: the installed list, the add screen with index
 * search, one module's detail page, and the steps of an install. ModulesFlow picks one screen from
 * ModulesState in a fixed order: install, then detail, then the add screen, then the list. Every
 * user action goes up as a ModulesIntent and comes back as new state. The screens keep only a few
 * pieces of local state: whether the add screen is open, which module's remove sheet is open, and
 * whether the tiers sheet is open. Helpers at the top turn the index, fetch and tier enums into
 * strings.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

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
import tv.garverio.core.model.Module
import tv.garverio.core.model.ModuleVersion
import tv.garverio.ui.design.theme.CytColors

import tv.garverio.core.flows.ModulesState
import tv.garverio.core.model.Tier
import tv.garverio.core.registry.FetchFailure
import tv.garverio.core.trust.IndexFailure
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.theme.Glow
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.CardAnswer
import tv.garverio.ui.design.component.AppTile
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.Spinner
import tv.garverio.ui.design.component.TertiaryButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import tv.garverio.core.flows.UpdateConsent
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.CytIconButton
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.core.flows.ModuleDetail
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.CheckState
import tv.garverio.ui.design.component.ModuleHero
import tv.garverio.ui.design.component.InfoChip
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.rememberEmphasis
import tv.garverio.ui.design.component.ltr
import androidx.compose.runtime.MutableState
import tv.garverio.ui.design.component.CytTextField
import tv.garverio.ui.design.component.ModuleCard
import tv.garverio.core.flows.InstallStep
import tv.garverio.ui.design.component.CardPromptMirror
import tv.garverio.ui.design.component.ProgressBar
import tv.garverio.ui.design.component.StopCard

// A signature verdict wins over a fetch failure; with neither, the index is only stale.
@Composable
fun indexFailureText(f: IndexView.Failed): String = when (f.verdict) {
    // A missing verdict falls back to the fetch failure's text. When both are null, the failed
    // index is described with the same stale warning that a Ready but stale index shows. The !!
    // only repeats the null check just made.
    null -> if (f.fetch != null) fetchFailureText(f.fetch!!) else stringResource(R.string.index_stale_warning)
    IndexFailure.BAD_SIGNATURE -> stringResource(R.string.index_failure_bad_signature)
    IndexFailure.UNKNOWN_KEY -> stringResource(R.string.index_failure_unknown_key)
    IndexFailure.REVOKED_KEY -> stringResource(R.string.index_failure_revoked_key)
    IndexFailure.BAD_KEYS_FILE -> stringResource(R.string.index_failure_bad_keys_file)
    IndexFailure.EXPIRED -> stringResource(R.string.index_failure_expired)
    IndexFailure.ROLLBACK -> stringResource(R.string.index_failure_rollback)
    IndexFailure.MALFORMED -> stringResource(R.string.index_failure_malformed)
}

/**
 * Each FetchFailure value gets its own string. This text is used both by indexFailureText and by
 * the install failure card's body.
 */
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
        // Quarantined and revoked modules share one word, so users see no difference between the
        // two tiers. The installed list and the detail screen also treat both as paused.
        Tier.QUARANTINED, Tier.REVOKED -> R.string.addmodule_tier_paused
    },
)

/**
 * Routes the modules screens from [state]: an install under way first, then an open module's
 * detail, then the add screen once asked for, else the installed list. Every intent goes to
 * [onEvent]; GoAdd also opens the add screen, whose back returns to the list.
 */
@Composable
fun ModulesFlow(
    state: ModulesState,
    onEvent: (ModulesIntent) -> Unit,
    onBack: () -> Unit,
    openTab: (url: String) -> Unit,
) {
    // This is saveable, so the add screen survives recreation. Install or detail state takes
    // precedence over it, so it stays true underneath them. Once both clear, the add screen comes
    // back rather than the installed list.
    var adding by rememberSaveable { mutableStateOf(false) }
    // Writing adding goes through the delegated state, so only onEvent needs to be a key. GoAdd is
    // forwarded to onEvent as well as opening the add screen locally.
    val onIntent: (ModulesIntent) -> Unit = remember(onEvent) {
        { intent -> if (intent == ModulesIntent.GoAdd) adding = true; onEvent(intent) }
    }
    val detail = state.detail
    val install = state.install
    when {
        install != null -> ScreenScaffold(glow = Glow.Tv) {
            // The title's name comes from the open detail. It is empty when an install runs with
            // no detail open.
            installScreenContent(install, detail?.module?.name.orEmpty(), onIntent)
        }
        detail != null -> DetailScreen(detail, state.tvName, onIntent, openTab, cardsOff = state.cardsOff)
        // Back from the add screen only clears the local flag; no intent is sent for it.
        adding -> AddScreen(state, onIntent, onBack = { adding = false })
        else -> InstalledScreen(state, onIntent, onRemove = { onIntent(ModulesIntent.Remove(it)) }, onBack = onBack)
    }
}

@Composable
internal fun InstalledScreen(
    state: ModulesState,

    onIntent: (ModulesIntent) -> Unit,
    onRemove: (String) -> Unit,
    onBack: () -> Unit,
) {
    // This holds the id whose remove sheet is open. It is separate from state.removing, which the
    // model sets while a removal is actually running.
    var removing by remember { mutableStateOf<String?>(null) }
    // The TV's name is read from the app module's resources and is used only in the remove sheet's
    // title.
    val tvName = stringResource(tv.garverio.app.R.string.profile_this_tv)
    ScreenScaffold(
        glow = Glow.Tv,
        topBar = {
            CytTopBar(
                onBack = onBack,
                trailing = { CytIconButton(Icons.Filled.Add, stringResource(R.string.modules_add), onClick = { onIntent(ModulesIntent.GoAdd) }) },
            )
        },
    ) {
        ScreenTitle(stringResource(R.string.modules_title), titleTop)
        // A pending consent is shown in place of the installed list.
        val c = state.consent
        // A pending consent takes priority even over an empty list, so the empty message and the
        // rows are hidden until it is answered.
        if (c != null) {
            ConsentContent(c, onIntent)
        } else if (state.installed.isEmpty()) {
            Lead(stringResource(R.string.modules_empty), Modifier.padding(top = 12.dp))
        } else {
            // This note is shown only when cards are off. In that same case, each row also gets a
            // Show card button.
            if (state.cardsOff) Lead(stringResource(R.string.modules_cards_off_note), Modifier.padding(top = 12.dp))
            ListGroup(Modifier.padding(top = 20.dp)) {
                state.installed.forEachIndexed { index, module ->
                    if (index > 0) ListDivider()
                    // A paused tier wins over the card answer. So a revoked module whose card was
                    // shown still reads as paused, and a module with an unset answer gets no state
                    // word.
                    val word = when {
                        module.tier == Tier.REVOKED || module.tier == Tier.QUARANTINED -> stringResource(R.string.addmodule_tier_paused)
                        module.card == CardAnswer.SHOWN -> stringResource(R.string.modules_state_shown)
                        module.card == CardAnswer.HIDDEN -> stringResource(R.string.modules_state_hidden)
                        else -> null
                    }
                    // The state word and the update line are joined by a middle dot. An empty join
                    // becomes null, so a module with neither gets no subtitle rather than an empty
                    // one.
                    val sub = listOfNotNull(word, module.updateTo?.let { msg(R.string.modules_update_available, "version" to it) })
                        .joinToString(" \u00b7 ").ifEmpty { null }
                    ListRow(
                        title = module.name,
                        subtitle = sub,
                        leading = { AppTile(module.name) },
                    )
                    FlowRow(
                        modifier = Modifier.padding(start = 62.dp, end = 8.dp, bottom = 4.dp),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // The Update button appears only when the model reports a newer version in
                        // updateTo.
                        if (module.updateTo != null) {
                            // The callback is rebuilt only when onIntent or the module changes.
                            TertiaryButton(stringResource(R.string.modules_update),
                                onClick = remember(onIntent, module) {
                                    { onIntent(ModulesIntent.Update(module.id)) }
                                })
                        }
                        if (state.cardsOff) {
                            // While this module's card is being shown, a spinner replaces its
                            // button. Show buttons on every row are disabled while any show or
                            // removal is in progress, so only one runs at a time.
                            if (state.showing == module.id) {
                                Row(modifier = Modifier.padding(16.dp)) { Spinner() }
                            } else {
                                TertiaryButton(stringResource(R.string.modules_show_card),
                                    enabled = state.showing == null && state.removing == null,
                                    onClick = remember(onIntent, module) {
                                        { onIntent(ModulesIntent.ShowCard(module.id)) }
                                    })
                            }
                        }
                        // This row shows a spinner once the model reports its removal as running.
                        // Remove buttons are disabled during any show or removal. Pressing one
                        // opens the confirmation sheet instead of removing at once.
                        if (state.removing == module.id) {
                            Row(modifier = Modifier.padding(16.dp)) { Spinner() }
                        } else {
                            TertiaryButton(stringResource(R.string.modules_remove),
                                enabled = state.removing == null && state.showing == null,
                                destructive = true,
                                onClick = remember(removing, module) {
                                    { removing = module.id }
                                })
                        }
                    }
                }
            }
        }
    }
    // The sheet is composed after the scaffold so it draws over the screen. Confirming calls
    // onRemove and then clears the id, which closes the sheet.
    removing?.let { id ->
        val m = state.installed.find { it.id == id }
        // The module may already be gone from state.installed, in which case the title falls back
        // to the raw id. Dismissing the sheet clears the id without calling onRemove.
        CytBottomSheet(
            onDismiss = { removing = null },
            content = { RemoveContent(m?.name ?: id, tvName,
            { onRemove(id); removing = null },
            { removing = null }) },
        )
    }
}

@Composable
fun ColumnScope.RemoveContent(name: String, tvName: String, onRemove: () -> Unit, onCancel: () -> Unit) {
    // The title fills in both the module's name and the TV's name. Confirm and cancel come
    // straight from the caller, which also closes the sheet.
    SheetHeader(
        title = msg(R.string.modules_remove_title, "name" to name, "tv" to tvName),
    )
    Body(stringResource(R.string.modules_remove_body), Modifier.padding(top = 8.dp))
    ActionColumn(Modifier.padding(top = 20.dp)) {
        PrimaryButton(stringResource(R.string.modules_remove_confirm), onRemove)
        TertiaryButton(stringResource(R.string.action_cancel), onCancel, Modifier.fillMaxWidth())
    }
}

@Composable
fun ColumnScope.ConsentContent(c: UpdateConsent, onIntent: (ModulesIntent) -> Unit) {
    // Only the permissions the update adds are listed, joined with commas by their plain words.
    // For example, two added permissions give "A, B" in the permissions slot.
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
        // Both buttons only send intents. The consent stays on screen until the model clears
        // state.consent.
        PrimaryButton(stringResource(R.string.modules_update), { onIntent(ModulesIntent.ConfirmUpdate) })
        TertiaryButton(stringResource(R.string.modules_update_skip), { onIntent(ModulesIntent.SkipUpdate) }, Modifier.fillMaxWidth())
    }
}

@Composable
fun AddScreen(
    state: ModulesState,
    onIntent: (ModulesIntent) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state object is kept, not just its delegate, so addScreenContent can set it from the
    // footer link while this screen shows the sheet.
    val tiersState = rememberSaveable { mutableStateOf(false) }
    var tiers by tiersState
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
    ) {
        addScreenContent(state, onIntent, tiersState)
    }
    // The sheet is composed after the scaffold so it draws over the add screen. Dismissing it only
    // resets the flag.
    if (tiers) {
        CytBottomSheet(
            onDismiss = { tiers = false },
            content = { TiersContent() },
        )
    }
}

@Composable
fun ColumnScope.TiersContent() {
    // This is a static explanation of the three tier words. The paused paragraph covers both
    // quarantined and revoked modules, as tierWord maps them.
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
    // This is the same paused test as in the installed list. It decides the bottom button, the add
    // notes and the warning banner.
    val paused = m.tier == Tier.REVOKED || m.tier == Tier.QUARANTINED
    val accent = accentColor(m.accent)
    val c = CytTheme.colors
    // A missing or unparseable accent gives the brand glow here and the brand colour in the hero.
    val glow = if (accent != null) Glow.Module(accent) else Glow.Brand

    // Installed paused modules can only be removed; available ones can be added.
    val bottom: (@Composable ColumnScope.() -> Unit)? = when {
        // There are four cases. Paused and installed gives Remove; active and not installed gives
        // Add. Active and installed, or paused and not installed, give no bottom bar at all.
        paused && d.installed -> { { PrimaryButton(stringResource(R.string.modules_remove), onClick = { onIntent(ModulesIntent.Remove(m.id)) }) } }
        !paused && !d.installed -> { { PrimaryButton(msg(R.string.module_add, "tv" to tvName), onClick = { onIntent(ModulesIntent.Add(m.id)) }) } }
        else -> null
    }

    // Back sends CloseDetail rather than a local callback. ModulesFlow leaves this screen only
    // once the model clears state.detail.
    ScreenScaffold(glow = glow, modifier = modifier, topBar = { CytTopBar(onBack = { onIntent(ModulesIntent.CloseDetail) }) }, bottomBar = bottom) {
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

// Detail of one module: hero, status notes, chips, what it can do, who made it, and links.
@Composable
private fun ColumnScope.DetailContent(
    m: Module,
    accent: Color?,
    c: CytColors,
    paused: Boolean,
    d: ModuleDetail,
    cardsOff: Boolean,
    v: ModuleVersion,
    onOpenUrl: (String) -> Unit,
) {
        // Only modules whose type is "card" get the hero badge.
        ModuleHero(m.name, m.oneLine, accent ?: c.glowBrand, Modifier.padding(top = 8.dp),
            badge = if (m.type == "card") stringResource(R.string.module_hero_badge) else null)
        ScreenTitle(m.name, Modifier.padding(top = 16.dp))
        Body(m.description, Modifier.padding(top = 4.dp))
        // Both notes appear only for a module that can be added, meaning not paused and not
        // installed. The second one also needs cards to be off.
        if (!paused && !d.installed) Body(stringResource(R.string.module_outside_store),
            Modifier.padding(top = 8.dp))
        if (cardsOff && !paused && !d.installed) {
            Body(stringResource(R.string.module_add_turns_cards_on), Modifier.padding(top = 8.dp),
                color = c.textPrimary)
        }
        FlowRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The size chip here comes from the version's artifact, while the add list uses the
            // module's sizeBytes.
            moduleChips(m.tier, m.licence, v.artifact.size).forEach { InfoChip(it) }
        }
        // The paused banner reuses the module's description as its reason.
        if (paused) Banner(msg(R.string.module_paused_reason, "reason" to m.description),
            BannerTone.WARNING, Modifier.padding(top = 16.dp))

        SectionLabel(stringResource(R.string.module_what_title))
        Column(Modifier.padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            v.permissions.forEach {
                // Each permission line gets an accessibility description built from the same plain
                // words as its visible text.
                val can = msg(R.string.module_perm_can_cd, "statement" to it.plainWords)
                CheckLine(it.plainWords,
                    Modifier.semantics { contentDescription = can })
            }
            if (v.network.isNotBlank()) CheckLine(v.network)
            // Only "service" modules get a checked line about running in the background, with the
            // one-line summary as reason. Every other type gets the no-background line in the NONE
            // state.
            if (m.type == "service") CheckLine(
                msg(R.string.module_runs_background, "reason" to m.oneLine))
            else CheckLine(stringResource(R.string.module_no_background), state = CheckState.NONE)
        }
        SectionLabel(stringResource(R.string.module_who_title))
        Column(Modifier.padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(rememberEmphasis(
                msg(R.string.module_maker, "handle" to m.publisher), m.publisher),
                color = c.textSecondary, style = CytTheme.type.bodyMedium)
            Body(msg(R.string.module_version_line, "version" to v.versionName, "date" to v.released))
            // The same wrapped key string is put into the message and passed as the text to
            // emphasize, so the two match.
            val k = ltr(d.key12)
            Text(rememberEmphasis(msg(R.string.module_key_line, "key" to k), k), color = c.textSecondary,
                style = CytTheme.type.bodyMedium)
            // The count shown is the number of declared permissions.
            Body(msg(R.string.module_checks, "count" to v.permissions.size))
            Body(stringResource(R.string.module_not_reviewed))
        }
        // Both buttons hand onOpenUrl an address built from the module id. Nothing is opened from
        // here directly.
        FlowRow(Modifier.padding(top = 8.dp, bottom = 16.dp)) {
            TertiaryButton(stringResource(R.string.module_source),
                { onOpenUrl("https://code.example/modules/${m.id}") })
            TertiaryButton(stringResource(R.string.module_report),
                { onOpenUrl("https://code.example/issues/new?labels=priority:now,module:${m.id}&template=tweak-request.yml") })
        }
}

/**
 * This is an empty modifier, so titles given it get no extra spacing.
 */
private val titleTop = Modifier

/** The module's accent colour from its hex string; null when there is none or it doesn't parse. */
private fun accentColor(hex: String?): Color? {
    // A missing accent, or one parseColor rejects by throwing, gives null, so callers fall back
    // to the brand glow.
    val s = hex ?: return null
    return runCatching { Color(android.graphics.Color.parseColor(s)) }.getOrNull()
}

/** A size in bytes as megabytes with one decimal: 1_572_864 gives "1.5 MB". */
private fun megabytes(bytes: Long): String = "%.1f MB".format(bytes / 1_048_576.0)

/** What the index says above the results: a loading line, why it failed, or that it is stale. */
@Composable
private fun IndexNotice(index: IndexView, onIntent: (ModulesIntent) -> Unit) {
    // A Ready index that isn't stale shows nothing. A Failed index always uses the warning tone,
    // even when its text is the stale warning.
    when (index) {
        IndexView.Loading -> LiveLine(stringResource(R.string.addmodule_loading))
        is IndexView.Failed -> Banner(indexFailureText(index), BannerTone.WARNING, Modifier.padding(top = 16.dp))
        is IndexView.Ready -> if (index.stale) {
            Banner(stringResource(R.string.index_stale_warning), BannerTone.INFO, Modifier.padding(top = 16.dp))
        }
    }
}

@Composable
fun ColumnScope.addScreenContent(state: ModulesState, onIntent: (ModulesIntent) -> Unit, tiers: MutableState<Boolean>) {
    ScreenTitle(msg(R.string.addmodule_title, "tv" to state.tvName), titleTop)
    val query = state.query
    // The field's text comes from state.query rather than local state. Each edit is sent as a
    // Search intent.
    val onSearch = remember(onIntent) { { s: String -> onIntent(ModulesIntent.Search(s)) } }
    CytTextField(query, onSearch, stringResource(R.string.addmodule_search_hint), Modifier.padding(top = 16.dp))
    IndexNotice(state.index, onIntent)
    // The empty message waits until loading ends, so a search isn't reported empty while the index
    // is still loading.
    if (state.index !is IndexView.Loading && state.filtered.isEmpty()) {
        Body(stringResource(R.string.addmodule_empty), Modifier.padding(start = 4.dp, top = 16.dp))
    }
    Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (m in state.filtered) {
            // An accent that fails to parse falls back to the brand colour, as on the detail
            // screen.
            val accent = accentColor(m.accent) ?: CytTheme.colors.glowBrand
            val onOpen = remember(onIntent, m) { { onIntent(ModulesIntent.Open(m.id)) } }
            ModuleCard(m.name, m.oneLine, moduleChips(m.tier, m.licence, m.sizeBytes), accent, onOpen)
        }
    }
    Body(stringResource(R.string.addmodule_footer), Modifier.padding(start = 4.dp, top = 20.dp, end = 4.dp))
    // The state object never changes identity, so the callback is built once. It only opens the
    // tiers sheet that AddScreen composes.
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

// Content of the install screen, one layout per install step.
@Composable
internal fun ColumnScope.installScreenContent(step: InstallStep, name: String, onIntent: (ModulesIntent) -> Unit) {
    // One branch per install step. Every step but Failed shows a title. The failed step shows a
    // stop card whose OK button sends DismissInstall, and whose body is empty when no fetch
    // failure is given.
    when (step) {
        is InstallStep.Downloading -> {
            ScreenTitle(msg(R.string.module_install_adding, "name" to name), titleTop)
            LiveLine(msg(R.string.module_install_downloading, "size" to megabytes(step.total)))
            // A total of zero gives 0 rather than dividing by zero. For example, 524_288 of
            // 1_048_576 bytes gives 0.5, and the label reads 1.0 MB.
            ProgressBar(
                progress = if (step.total > 0L) step.done.toFloat() / step.total else 0f,
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        // Checking has no measurable progress, so only the live line is shown.
        InstallStep.Checking -> {
            ScreenTitle(msg(R.string.module_install_adding, "name" to name), titleTop)
            LiveLine(stringResource(R.string.module_install_checking))
        }

        is InstallStep.Installing -> {
            ScreenTitle(msg(R.string.module_install_adding, "name" to name), titleTop)
            LiveLine(stringResource(R.string.module_install_installing))
            // Percent is read on a 0 to 100 scale: 40 gives a bar at 0.4.
            ProgressBar(
                progress = step.percent / 100f,
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        is InstallStep.Asking -> {
            // The instruction text below uses the wrapped key, while the mirror and its
            // description get the raw step.key12.
            val key = ltr(step.key12)
            ScreenTitle(stringResource(R.string.cardprompt_title), titleTop)
            // Mirror of the real card prompt dialog.
            CardPromptMirror(
                packageName = step.pkg,
                appName = step.name,
                keyHex = step.key12,
                modifier = Modifier.padding(top = 20.dp),
                contentDescription = msg(R.string.cardprompt_art_cd, "name" to step.name, "key" to step.key12),
            )
            Lead(stringResource(R.string.cardprompt_body), Modifier.padding(top = 20.dp))
            // Both the quoted button label and the key are emphasized in the instruction.
            Text(
                text = rememberEmphasis(msg(R.string.cardprompt_instruction, "key" to key), "\"Show card\"", key),
                color = CytTheme.colors.textSecondary,
                style = CytTheme.type.bodyMedium,
                modifier = Modifier.padding(top = 10.dp),
            )
            // The screen stays in this waiting state until the model moves the install to another
            // step.
            LiveLine(stringResource(R.string.cardprompt_waiting))
            Body(stringResource(R.string.cardprompt_later), Modifier.padding(start = 4.dp, top = 16.dp, end = 4.dp, bottom = 8.dp))
        }

        is InstallStep.Shown -> {
            ScreenTitle(stringResource(R.string.cardprompt_title), titleTop)
            // Shown uses the success tone and Hidden the neutral tone. Both name the module from
            // the step itself rather than from the open detail.
            Banner(
                text = msg(R.string.cardprompt_shown, "name" to step.name),
                tone = BannerTone.SUCCESS,
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        is InstallStep.Hidden -> {
            ScreenTitle(stringResource(R.string.cardprompt_title), titleTop)
            Banner(
                text = msg(R.string.cardprompt_hidden, "name" to step.name),
                tone = BannerTone.NEUTRAL,
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        is InstallStep.Failed -> StopCard(
            title = msg(R.string.module_install_failed, "name" to step.name),
            body = step.fetch?.let { fetchFailureText(it) }.orEmpty(),
            modifier = Modifier.padding(top = 20.dp),
            primaryLabel = stringResource(R.string.action_ok),
            onPrimary = remember(onIntent) { { onIntent(ModulesIntent.DismissInstall) } },
        )
    }
}
