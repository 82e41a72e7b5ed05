/*
 * Left out of the build: ChoiceGrid and AddModuleScreen of the first commit's ModulesScreens.2 are
 * written against another app's types (ModuleChoice, AppTheme, AppRequest, PageTitle, Tile,
 * ClarkInput, FilledPillButton, Typo, Positivo, LocalAccountCaptureScope) and ModulesState fields
 * this project doesn't have (pendingUrl, busy, validation); their strings (addmodule_url_*,
 * addmodule_check, addmodule_rate_add, addmodule_checking*, addmodule_cant_add, addmodule_ready,
 * addmodule_tier_line, addmodule_hint, modules_added) have no place in the feature's R table. The
 * installed list of that piece is built as InstalledScreen.
 */
package tv.garverio.feature.modules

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

