package tv.garverio.feature.modules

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.CardAnswer
import tv.garverio.core.flows.ModulesState
import tv.garverio.core.model.Tier
import tv.garverio.ui.design.component.AppTile
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.Spinner
import tv.garverio.ui.design.component.TertiaryButton

/** Three-column grid of module choices. The columns share the width; any remainder goes to the
 *  leftmost columns. */
@Composable
private fun ChoiceGrid(choices: List<ModuleChoice>, theme: AppTheme, onRequest: (AppRequest) -> Unit) {
    val scope = LocalAccountCaptureScope.current
    val configuration = LocalConfiguration.current
    Column(modifier = Modifier.fillMaxSize()) {
        PageTitle(R.string.modules_title)
        Layout(
            content = {
                val tw: Int = configuration.screenWidthDp
                val colWidthDp = tw / 3
                val rows = choices.chunked(3)
                rows.forEach { row ->
                    row.forEachIndexed { index, choice ->
                        val rowShifts = tw % 3
                        // Width in dp from the screen width, with the first (width % 3) columns
                        // one dp wider, e.g. 962 dp gives 321, 321 and 320.
                        val cellW = if (rowShifts > index) colWidthDp + 1 else colWidthDp
                        // A just-added module shows the added note and gets no click handler, so
                        // it cannot be requested twice; with no scope nothing counts as just
                        // added.
                        val justAdded = scope != null && scope.justAdded == choice.id
                        Tile(
                            icon = { TileIcon(choice.name, theme) },
                            name = choice.name,
                            note = if (justAdded) stringResource(R.string.modules_added) else choice.note,
                            onClick = if (justAdded) null else ({ onRequest(AppRequest.AddModule(choice.id, choice.url)) }),
                            width = cellW.dp,
                        )
                    }
                }
            },
            measurePolicy = { measurables: List<Measurable>, constraints: Constraints ->
                val width = constraints.maxWidth
                val colWidth = width / 3
                val widths = IntArray(measurables.size) { i -> colWidth + if (width % 3 > i % 3) 1 else 0 }
                val placeables = measurables.mapIndexed { i, measurable ->
                    measurable.measure(Constraints.fixed(widths[i], colHeight.roundToPx()))
                }
                val rows = (measurables.size + 2) / 3
                val rowHeights = IntArray(rows) { r ->
                    placeables.subList(r * 3, minOf(r * 3 + 3, placeables.size)).maxOf { it.height }
                }
                layout(width, rowHeights.sum()) {
                    // y is the top of the current row and advances only after a third column, so a
                    // short last row needs no extra step.
                    var y = 0
                    placeables.forEachIndexed { i, placeable ->
                        placeable.placeRelative(x = widths.take(i % 3).sum(), y = y)
                        if (i % 3 == 2) y += rowHeights[i / 3]
                    }
                }
            },
        )
    }
}

/**
 * Every tile is measured at exactly this height, so each row height equals it and the layout is
 * rows × this tall.
 */
private val colHeight = 160.dp

@Composable
internal fun AddModuleScreen(state: ModulesState, onRequest: (AppRequest) -> Unit) {
    // Seeded from pendingUrl only on first composition; later changes to pendingUrl do not reset
    // what the user has typed.
    var url by remember { mutableStateOf(TextFieldValue(state.pendingUrl ?: "")) }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 80.dp, vertical = 48.dp)) {
        PageTitle(R.string.addmodule_title)
        Spacer(Modifier.height(28.dp))
        Text(stringResource(R.string.addmodule_url_label), style = Typo.headline)
        Spacer(Modifier.height(8.dp))
        ClarkInput(
            value = url,
            onValueChange = { url = it },
            placeholder = stringResource(R.string.addmodule_url_placeholder),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(28.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Busy covers both the screen-wide flag and an in-flight validation; the check request
            // is ignored while either is set.
            val busy = state.busy || state.validation?.busy == true
            FilledPillButton(stringResource(R.string.addmodule_check), busy, { if (!busy) onRequest(AppRequest.ValidateCustom) })
            // An empty or all-whitespace field keeps add disabled.
            val enabled = url.text.any { !it.isWhitespace() }
            FilledPillButton(stringResource(R.string.addmodule_rate_add), enabled, {
                // The text is trimmed before it is sent, and the field is cleared afterwards so
                // the same text is not submitted again.
                onRequest(AppRequest.AddCustom(url.text.trim()))
                url = TextFieldValue("")
            })
        }

        val validation = state.validation
        if (validation != null) {
            Spacer(Modifier.height(28.dp))
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).padding(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Branch order matters: busy wins over a problem, and a problem wins over a tier.
                // With none of them set the rounded row renders empty.
                when {
                    validation.busy -> {
                        Spinner(dim = true)
                        Spacer(Modifier.width(20.dp))
                        Column {
                            Text(stringResource(R.string.addmodule_checking), style = Typo.headline)
                            Spacer(Modifier.height(4.dp))
                            Text(stringResource(R.string.addmodule_checking_sub), style = Typo.callout)
                        }
                    }
                    validation.problem != null -> {
                        Column {
                            Text(stringResource(R.string.addmodule_cant_add), style = Typo.headline)
                            Spacer(Modifier.height(4.dp))
                            Text(validationMessageKey(validation.problem), style = Typo.callout,
                                color = if (isSystemInDarkTheme()) Positivo.WarnOnlyDark else Positivo.WarnOnly)
                        }
                    }
                    validation.tier != null -> {
                        Column {
                            // A missing name or host becomes an empty string in the formatted
                            // message.
                            Text(stringResource(R.string.addmodule_ready, validation.name ?: ""), style = Typo.headline)
                            Spacer(Modifier.height(4.dp))
                            Text(stringResource(R.string.addmodule_tier_line, stringResource(tierWordKey(validation.tier)), validation.host ?: ""),
                                style = Typo.callout)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.weight(1f))
        Text(stringResource(R.string.addmodule_hint), style = Typo.callout)
    }
}

@Composable
internal fun InstalledScreen(
    state: ModulesState,
    onIntent: (String?) -> Unit,
    onRemove: (String) -> Unit,
    onBack: () -> Unit,
) {
    var removing by remember { mutableStateOf<String?>(null) }
    ScreenScaffold(onBack = onBack) {
        ScreenTitle(stringResource(R.string.modules_title), titleTop)
        // The cards-off note appears only when at least one module is installed.
        if (state.installed.isEmpty()) {
            Lead(stringResource(R.string.modules_empty), Modifier.padding(top = 12.dp))
        } else {
            if (state.cardsOff) Lead(stringResource(R.string.modules_cards_off_note), Modifier.padding(top = 12.dp))
            ListGroup(Modifier.padding(top = 20.dp)) {
                state.installed.forEachIndexed { index, module ->
                    if (index > 0) ListDivider()
                    // A revoked or quarantined module reads as paused whatever its card answer;
                    // with no card answer there is no word.
                    val word = when {
                        module.tier == Tier.REVOKED || module.tier == Tier.QUARANTINED -> stringResource(R.string.addmodule_tier_paused)
                        module.card == CardAnswer.SHOWN -> stringResource(R.string.modules_state_shown)
                        module.card == CardAnswer.HIDDEN -> stringResource(R.string.modules_state_hidden)
                        else -> null
                    }
                    // Word and update notice are joined with a middle dot, e.g. word plus notice
                    // gives "word · notice". When both are absent the subtitle is null rather than
                    // an empty string.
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
                        if (module.updateTo != null) {
                            // The callback is rebuilt only when onIntent or the module changes;
                            // the intent is the action name and module id joined by FS.
                            TertiaryButton(stringResource(R.string.modules_update),
                                onClick = remember(onIntent, module) {
                                    { onIntent("update" + FS + module.id) }
                                })
                        }
                        if (state.cardsOff) {
                            // Only one show or remove runs at a time. The module being shown gets
                            // a spinner in place of its button, and the other buttons stay
                            // disabled until it finishes.
                            if (state.showing == module.id) {
                                Row(modifier = Modifier.padding(16.dp)) { Spinner() }
                            } else {
                                TertiaryButton(stringResource(R.string.modules_show_card),
                                    enabled = state.showing == null && state.removing == null,
                                    decorative = true,
                                    onClick = remember(onIntent, module) {
                                        { onIntent("show" + FS + module.id) }
                                    })
                            }
                        }
                        // The module being removed gets a spinner in place of its button, and
                        // remove stays disabled while any show or remove is in progress.
                        if (state.removing == module.id) {
                            Row(modifier = Modifier.padding(16.dp)) { Spinner() }
                        } else {
                            // Pressing remove only records the module id in local state.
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
}
