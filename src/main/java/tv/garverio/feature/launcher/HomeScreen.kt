/*
 * Renders the launcher's home screen from a HomeScreenState and reports every user choice upward
 * as a HomeScreenIntent through onIntent. When the state carries a NotOnTv block, HomeScreen hands
 * off to NotOnTvScreen and nothing else is drawn. Otherwise it shows the dock and look rows, plus
 * optional update and stock rows, and all of their taps are switched off while state.busy is
 * non-null. The dock and look sheets open from two local saveable flags. The stock and update
 * preview sheets appear whenever the state holds a Plan for them, and closing them sends
 * CancelPreview, so the caller must clear that plan before the sheet goes away.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package tv.garverio.feature.launcher

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.core.flows.AppChoice
import tv.garverio.core.flows.Busy
import tv.garverio.core.flows.HomeBlock
import tv.garverio.core.flows.HomeScreenIntent
import tv.garverio.core.flows.HomeScreenState
import tv.garverio.core.flows.NotOnTv
import tv.garverio.core.model.PackageName
import tv.garverio.core.planner.Plan
import tv.garverio.core.planner.Step
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.CheckState
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.DockApp
import tv.garverio.ui.design.component.DockEditor
import tv.garverio.ui.design.component.DockEditorState
import tv.garverio.ui.design.component.LocalHaptics
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.ProgressBar
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.ThemeOption
import tv.garverio.ui.design.component.ThemePicker
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.component.UndoSnackbarHost
import tv.garverio.ui.design.component.UndoSnackbarState
import tv.garverio.ui.design.component.rememberUndoSnackbarState
import tv.garverio.ui.design.component.themeSwatch
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.Glow

/**
 * The post-install home: the dock and the look (theme), plus rows for an available
 * update and for going back to the stock launcher. Each opens a sheet to confirm.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun HomeScreen(
    state: HomeScreenState,
    onIntent: (HomeScreenIntent) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Copied to a local so the null check smart-casts it. The early return means no home controls,
    // sheets or saveable flags are composed while the TV is blocked.
    val notOn = state.notOnTv
    if (notOn != null) {
        NotOnTvScreen(state.tvName, notOn, onIntent, onBack, modifier)
        return
    }
    // rememberSaveable keeps an open sheet open across configuration changes. These flags are the
    // only state the screen owns; everything else comes from HomeScreenState.
    var dockOpen by rememberSaveable { mutableStateOf(false) }
    var lookOpen by rememberSaveable { mutableStateOf(false) }
    // Null means idle. Any non-null Busy value nulls the click handler of every row below, so no
    // new sheet or preview can start mid-operation.
    val working = state.busy

    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
    ) {
        ScreenTitle(stringResource(R.string.home_title), modifier = Modifier.padding(top = 20.dp))
        if (state.drift) {
            Banner(
                text = stringResource(R.string.home_drift_banner),
                tone = BannerTone.WARNING,
                actionLabel = stringResource(R.string.home_drift_restore),
                onAction = { onIntent(HomeScreenIntent.RestoreMine) },
                modifier = Modifier.padding(top = 16.dp),
            )
        }
        // The applying line shows for every Busy value, but the bar only for Busy.Working, whose
        // percent is scaled to a fraction; for example, 45 becomes 0.45f.
        if (working != null) {
            LiveLine(stringResource(R.string.home_applying))
            if (working is Busy.Working) {
                ProgressBar(progress = working.percent / 100f, modifier = Modifier.padding(top = 16.dp))
            }
        }
        ListGroup(modifier = Modifier.padding(top = 20.dp)) {
            // Summarises the first `columns` dock apps by name, so take needs a non-negative
            // column count. With 7 apps and 5 columns, beyond is 2 and the five names are wrapped
            // in a message that carries the count 2. With fewer apps than columns, beyond is
            // negative and the plain list stands. An empty dock gives an empty string, which
            // becomes a null subtitle.
            var dockLine = state.dock.take(state.columns).joinToString(", ") { it.name }
            val beyond = state.dock.size - state.columns
            if (beyond > 0) dockLine = msg(R.string.home_row_dock_rows, "names" to dockLine, "count" to beyond)
            // The click handler is null while working, so the row offers no way to open the dock
            // sheet.
            ListRow(
                title = stringResource(R.string.home_row_dock),
                subtitle = dockLine.ifEmpty { null },
                onClick = if (working == null) {
                     { dockOpen = true }
                } else {
                                null
                },
            )
            ListDivider()
            // Shows the name of the theme whose id equals themeId. It falls back to the default
            // label when themeId is null or matches no listed theme.
            ListRow(
                title = stringResource(R.string.home_row_look),
                subtitle = state.themes.firstOrNull { it.id == state.themeId }?.name
                    ?: stringResource(R.string.theme_default),
                onClick = if (working == null) {
                     { lookOpen = true }
                } else {
                    null
                },
            )
        }
        // An extra note under the group, shown only when the state reports TV-side settings.
        if (state.tvSideSettings) {
            Body(
                text = stringResource(R.string.home_tv_changes_note),
                modifier = Modifier.padding(top = 8.dp, start = 4.dp, end = 4.dp),
            )
        }
        // The update row exists only while updateTo holds a version. Tapping it asks for a
        // preview, and the sheet appears further down once state.updatePreview is set.
        state.updateTo?.let { version ->
            ListGroup(modifier = Modifier.padding(top = 12.dp)) {
                ListRow(
                    title = stringResource(R.string.home_row_update),
                    subtitle = msg(R.string.home_row_update_note, "version" to version),
                    onClick = if (working == null) {
                         { onIntent(HomeScreenIntent.PreviewUpdate) }
                    } else {
                                null
                    },
                )
            }
        }
        // Offered only when a stock launcher is known and the home screen is currently ours;
        // either condition alone hides the row.
        if (state.stock != null && state.homeScreenOurs) {
            ListGroup(modifier = Modifier.padding(top = 12.dp)) {
                ListRow(
                    title = stringResource(R.string.home_row_stock),
                    subtitle = stringResource(R.string.home_row_stock_note),
                    onClick = if (working == null) {
                         { onIntent(HomeScreenIntent.PreviewStock) }
                    } else {
                                null
                    },
                )
            }
        }
    }

    // Done sends SetDock with the chosen packages and then closes the sheet. Dismissing only
    // clears the flag, so no intent is sent.
    if (dockOpen) {
        DockSheet(
            current = state.dock,
            apps = state.apps,
            columns = state.columns,
            onDone = { apps -> onIntent(HomeScreenIntent.SetDock(apps)); dockOpen = false },
            onDismiss = { dockOpen = false },
        )
    }
    // Picking a theme sends SetTheme and closes the sheet in the same callback.
    if (lookOpen) {
        CytBottomSheet(onDismiss = { lookOpen = false }) {
            LookContent(state) { id -> onIntent(HomeScreenIntent.SetTheme(id)); lookOpen = false }
        }
    }
    // Driven by state, not by a local flag: the sheet stays up until the caller clears
    // stockPreview, and dismissing only sends CancelPreview. If both previews are set, both sheets
    // are composed.
    state.stockPreview?.let { plan ->
        CytBottomSheet(onDismiss = { onIntent(HomeScreenIntent.CancelPreview) }) {
            StockPreviewContent(plan = plan, onIntent = onIntent)
        }
    }
    state.updatePreview?.let { plan ->
        CytBottomSheet(onDismiss = { onIntent(HomeScreenIntent.CancelPreview) }) {
            // If updateTo is null, the body text gets an empty version.
            UpdatePreviewContent(plan = plan, version = state.updateTo.orEmpty(), onIntent = onIntent)
        }
    }
}

/** Shown instead of the home controls when the TV's home screen can't be managed:
 *  why it is blocked, and what the user can do next. */
@Composable
private fun NotOnTvScreen(
    tvName: String,
    n: NotOnTv,
    onIntent: (HomeScreenIntent) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Picks at most one bottom-bar action as a pair of label resource and intent. setupAgain wins
    // over helpAddTv, and with neither flag set there is no bottom bar.
    val action: Pair<Int, HomeScreenIntent>? = when {
        n.setupAgain -> R.string.home_run_setup_again to HomeScreenIntent.RunSetupAgain
        n.helpAddTv -> R.string.home_help_add_tv to HomeScreenIntent.HelpAddTv
        else -> null
    }
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = { CytTopBar(onBack = onBack) },
        bottomBar = action?.let {
            {
                // The bar is only built when action is non-null. The pair's first half labels the
                // button and the second is the intent it sends.
                ActionColumn {
                    PrimaryButton(
                        text = stringResource(it.first),
                        onClick = { onIntent(it.second) },
                    )
                }
            }
        },
    ) {
        ScreenTitle(stringResource(R.string.home_title), modifier = Modifier.padding(top = 20.dp))
        Lead(
            text = msg(R.string.home_not_on_tv_lead, "tv" to tvName),
            modifier = Modifier.padding(top = 12.dp),
        )
        // Each enum value is named, so a new reason is a compile error here.
        val why = when (n.reason) {
            // The brand placeholder uses the fixed Fire TV name when fireTv is set, and n.brand
            // otherwise.
            HomeBlock.TV_REFUSES -> msg(
                R.string.home_not_on_tv_refuses,
                "brand" to if (n.fireTv) stringResource(R.string.home_fire_tv_name) else n.brand,
            )
            HomeBlock.OLD_ANDROID -> stringResource(R.string.home_not_on_tv_old_android)
            HomeBlock.UNKNOWN_HOME -> stringResource(R.string.home_not_on_tv_unknown_home)
            // The same reason has two texts, chosen by the unlisted flag.
            HomeBlock.WIZARD_WIFI -> stringResource(
                if (n.unlisted) R.string.home_not_on_tv_wizard_wifi_unlisted else R.string.home_not_on_tv_wizard_wifi,
            )
            HomeBlock.WIZARD_WIFI_UNKNOWN -> stringResource(R.string.home_not_on_tv_wizard_wifi_unknown)
            HomeBlock.CASTING -> stringResource(R.string.home_not_on_tv_casting)
            HomeBlock.BOOT_LOOP -> stringResource(R.string.home_not_on_tv_boot_loop)
            HomeBlock.WIZARD_STAYS_ON -> stringResource(R.string.home_not_on_tv_wizard_stays_on)
            HomeBlock.HOME_CHANGED -> stringResource(R.string.home_not_on_tv_home_changed)
            // A NONE reason and a missing reason share one fallback text.
            HomeBlock.NONE, null -> stringResource(R.string.home_not_on_tv_none)
        }
        Banner(
            text = why,
            tone = BannerTone.INFO,
            icon = CytIcons.Info,
            modifier = Modifier.padding(top = 16.dp),
        )
        // Link the fix to the button that actually leads there.
        val next = when {
            // helpAddTv is tested before setupAgain here, so when it is set the list text is
            // chosen whatever the reason.
            n.helpAddTv -> R.string.home_not_on_tv_next_list
            // Under setupAgain, the three reasons with their own follow-up text get it, and every
            // other reason gets the generic setup text.
            n.setupAgain -> when (n.reason) {
                HomeBlock.WIZARD_WIFI -> R.string.home_not_on_tv_next_wifi
                HomeBlock.WIZARD_WIFI_UNKNOWN -> R.string.home_not_on_tv_next_check
                HomeBlock.HOME_CHANGED -> R.string.home_not_on_tv_next_home_changed
                else -> R.string.home_not_on_tv_next_setup
            }
            else -> null
        }
        // With neither flag set, no follow-up text is drawn, matching the missing bottom bar.
        next?.let { nextRes ->
            Body(
                text = stringResource(nextRes),
                modifier = Modifier.padding(top = 16.dp, start = 4.dp, end = 4.dp),
            )
        }
    }
}

/** The theme picker; tapping a card selects it. Each card shows the theme's name,
 *  a description and its colour swatch. */
@Composable
fun ColumnScope.LookContent(state: HomeScreenState, onSelect: (String) -> Unit) {
    // Sheet content only: the caller wraps it in CytBottomSheet and decides when to close it.
    SheetHeader(stringResource(R.string.theme_title))
    val themes = state.themes
    // Bundled theme ids use their translated blurb, and any other theme falls back to its own
    // description string. Each option also gets a swatch looked up by id.
    val names = themes.map { t ->
        ThemeOption(
            id = t.id,
            name = t.name,
            description = blurbs[t.id]?.let { stringResource(it) } ?: t.description,
            swatch = themeSwatch(t.id),
        )
    }
    // A null themeId selects the "default" card, the same key the blurbs map uses for the default
    // theme.
    ThemePicker(
        options = names,
        selectedId = state.themeId ?: "default",
        onSelect = { onSelect(it.id) },
        modifier = Modifier.padding(top = 16.dp),
    )
}

/** Plain-language notes for the bundled themes, as string resources so they translate. */
private val blurbs = mapOf(
    "default" to R.string.theme_default_desc,
    "aurora" to R.string.theme_aurora_desc,
    "six-columns" to R.string.theme_six_columns_desc,
)

/** Confirms going back to the stock launcher, listing the steps the plan will run. */
@Composable
fun ColumnScope.StockPreviewContent(
    plan: Plan,
    onIntent: (HomeScreenIntent) -> Unit,
) {
    // Sheet content whose buttons only send intents; the sheet closes once the caller clears
    // stockPreview.
    SheetHeader(stringResource(R.string.home_stock_preview_title))
    Body(
        text = stringResource(R.string.home_stock_preview_body),
        modifier = Modifier.padding(top = 8.dp),
    )
    // One line per distinct step narration, so repeated steps show once.
    Column(
        modifier = Modifier.padding(top = 16.dp, start = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // distinct keeps the first occurrence in plan order: narrations [A, B, A] show as A then
        // B. Blank narrations are not filtered here, so one blank line can appear.
        plan.steps.map(Step::narration).distinct().forEach { line ->
            CheckLine(text = line, state = CheckState.NONE)
        }
    }
    ActionColumn(modifier = Modifier.padding(top = 20.dp)) {
        // UseStock starts the switch; the busy state it produces is shown on the home screen.
        PrimaryButton(
            text = stringResource(R.string.home_stock_confirm),
            onClick = { onIntent(HomeScreenIntent.UseStock) },
        )
        // Sends the same CancelPreview as dismissing the sheet.
        TertiaryButton(
            text = stringResource(R.string.action_cancel),
            onClick = { onIntent(HomeScreenIntent.CancelPreview) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Confirms updating the home screen to [version], listing the distinct, non-blank
 *  step narrations of the plan. */
@Composable
fun ColumnScope.UpdatePreviewContent(
    plan: Plan,
    version: String,
    onIntent: (HomeScreenIntent) -> Unit,
) {
    // Mirrors StockPreviewContent, but the body names the target version and blank narrations are
    // dropped.
    SheetHeader(stringResource(R.string.home_update_preview_title))
    Body(
        text = msg(R.string.home_update_preview_body, "version" to version),
        modifier = Modifier.padding(top = 8.dp),
    )
    Column(
        modifier = Modifier.padding(top = 16.dp, start = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Filtering happens before distinct: ["Stop", "", "Stop", "Install"] becomes Stop then
        // Install.
        plan.steps.map(Step::narration).filter { it.isNotBlank() }.distinct().forEach { line ->
            CheckLine(text = line, state = CheckState.NONE)
        }
    }
    ActionColumn(modifier = Modifier.padding(top = 20.dp)) {
        // UpdateHomeScreen starts the update; like the stock sheet, this one closes only when the
        // caller clears the preview.
        PrimaryButton(
            text = stringResource(R.string.home_update_confirm),
            onClick = { onIntent(HomeScreenIntent.UpdateHomeScreen) },
        )
        TertiaryButton(
            text = stringResource(R.string.action_cancel),
            onClick = { onIntent(HomeScreenIntent.CancelPreview) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The dock editor in a bottom sheet. Done hands back the chosen packages in order;
 * dismissing changes nothing.
 */
@Composable
fun DockSheet(
    current: List<AppChoice>,
    apps: List<AppChoice>,
    columns: Int,
    onDone: (List<PackageName>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Rebuilt only when the dock or the column count changes, so edits survive recomposition.
    val editorState = remember(current, columns) {
        // Seeds the editor from the current dock, converted the same way as the choices in
        // DockContent.
        DockEditorState(current.map { c -> c.toDockApp() }, columns)
    }
    // The body scrolls; the undo snackbar floats at the bottom of the sheet.
    val sheetScroll = rememberScrollState()
    // One undo state is shared by the editor, through DockContent, and by the host below, so undo
    // actions raised while editing show in this sheet's snackbar.
    val undoState = rememberUndoSnackbarState()
    CytBottomSheet(onDismiss = onDismiss) {
        // The Box lets the snackbar host overlay the scrolling column instead of scrolling with
        // it.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(Modifier.verticalScroll(sheetScroll)) {
                // onDone reads editorState.apps at tap time and wraps each key in PackageName,
                // keeping the editor's order.
                DockContent(
                    state = editorState,
                    apps = apps,
                    onDone = { onDone(editorState.apps.map { a -> PackageName(a.key) }) },
                    scroll = sheetScroll,
                    undo = undoState,
                )
            }
            // Aligned to the bottom of the Box, so it floats over the end of the sheet content.
            UndoSnackbarHost(
                state = undoState,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/** The dock editor's body: header, the editor itself and the Done button. */
@Composable
fun ColumnScope.DockContent(
    state: DockEditorState,
    apps: List<AppChoice>,
    onDone: () -> Unit,
    scroll: ScrollState? = null,
    undo: UndoSnackbarState? = null,
) {
    // The subtitle tells how many apps fit in one row, using the editor's column count.
    SheetHeader(
        stringResource(R.string.dock_title),
        subtitle = msg(R.string.dock_body, "count" to state.columns),
    )
    // Conversion is redone only when a different apps list arrives.
    val choices = remember(apps) { apps.map { it.toDockApp() } }
    // scroll and undo may be null when the caller supplies neither; DockSheet passes both.
    DockEditor(state, choices, haptics = LocalHaptics.current, scroll = scroll, undo = undo)
    // Done does nothing itself; the caller decides what to read from the editor state.
    PrimaryButton(
        text = stringResource(R.string.action_done),
        onClick = onDone,
        modifier = Modifier.padding(top = 20.dp),
    )
}

/**
 * Builds a dock entry from the package name's value and the display name; both the current dock
 * and the choices go through here.
 */
fun AppChoice.toDockApp(): DockApp = DockApp(pkg.value, name)
