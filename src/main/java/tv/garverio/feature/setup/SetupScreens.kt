/*
 * Renders the setup flow for one TV. SetupFlow picks a screen for each SetupState subtype and
 * passes every screen the same extras and actions. It also turns the help and report callbacks
 * into route strings for onRoute, built from the state's tvId. The top bar shows a status chip
 * only when a TV name is known. The time helper turns millisecond timestamps into absolute text,
 * and the clock comes in through nowMs so a screen can be driven by a fixed time.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package tv.garverio.feature.setup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.garverio.core.flows.ChipState
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.StopCase
import tv.garverio.ui.design.component.CytTopBar
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.TvStatusChip
import tv.garverio.ui.design.theme.Glow
import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.garverio.core.flows.FreePrivacyPolicy
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.Sheet
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.rememberPlusChoiceGuard
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.component.BannerTone
import tv.garverio.ui.design.component.Banner
import tv.garverio.ui.design.component.ListGroup
import tv.garverio.ui.design.component.ListRow
import tv.garverio.ui.design.component.SafetyLine
import tv.garverio.ui.design.component.ScreenTitle
import tv.garverio.ui.design.component.TertiaryButton
import tv.garverio.ui.design.theme.CytTheme
import androidx.compose.foundation.layout.fillMaxHeight
import tv.garverio.ui.design.component.rememberUndoSnackbarState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import tv.garverio.core.planner.switchOffCount
import tv.garverio.ui.design.component.PrimaryButton
import tv.garverio.ui.design.component.UndoSnackbarHost
import tv.garverio.ui.design.component.UndoSnackbarState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalConfiguration
import tv.garverio.core.model.Level
import tv.garverio.core.planner.GroupSummary
import tv.garverio.core.planner.RowSummary
import tv.garverio.ui.design.ChoiceAccess
import tv.garverio.ui.design.PackageCopy
import tv.garverio.ui.design.component.CollapsedGroupsCard
import tv.garverio.ui.design.component.DiffGroup
import tv.garverio.ui.design.component.ProtectedGroupSection
import tv.garverio.ui.design.component.SheetHeader
import tv.garverio.ui.design.component.rememberEmphasis
import android.icu.text.MessageFormat
import tv.garverio.core.flows.AppChoice
import tv.garverio.core.model.PackageName
import tv.garverio.ui.design.component.DiffGroupSection
import tv.garverio.ui.design.component.DiffItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.ScrollState
import android.icu.text.ListFormatter
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import kotlinx.coroutines.delay
import tv.garverio.core.engine.NarrationState
import tv.garverio.core.engine.RunState
import tv.garverio.ui.design.component.NarrationLine
import tv.garverio.ui.design.component.ProgressNarration
import tv.garverio.ui.design.component.TvThumbnail
import androidx.compose.material3.CircularProgressIndicator
import tv.garverio.core.flows.DoneSummary
import tv.garverio.core.flows.RestartState
import tv.garverio.ui.design.component.CheckLine
import tv.garverio.ui.design.component.GroupTone
import tv.garverio.ui.design.component.SmallGlassButton
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import tv.garverio.core.probe.ProbeStage
import tv.garverio.ui.design.component.ProgressBar
import tv.garverio.core.flows.Confirmations
import tv.garverio.ui.design.component.ActionColumn
import tv.garverio.ui.design.component.ThemeOption
import tv.garverio.ui.design.component.ThemePicker
import tv.garverio.ui.design.component.themeSwatch
import androidx.compose.ui.graphics.ImageBitmap
import tv.garverio.core.flows.StopAction
import tv.garverio.core.flows.StopCard
import tv.garverio.ui.design.component.CountdownConfirm
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.ui.layout.onGloballyPositioned
import tv.garverio.core.flows.Finishing
import tv.garverio.core.flows.Reconnect
import tv.garverio.ui.design.component.MonospaceBlock

import tv.garverio.core.flows.NothingWhy
import tv.garverio.ui.design.component.CheckState
import tv.garverio.ui.design.component.GlassCheckMark
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.Overline
import tv.garverio.ui.design.component.Gap
import tv.garverio.ui.design.component.TitleSize
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.DisposableEffectResult

/** Stop cases whose remedy is sending a debug report. */
private val REPORT_CASES = setOf(
    StopCase.STEP_FAILED,
    StopCase.INSTALL_FAILED,
    StopCase.PROBE_FAILED,
    StopCase.RESUME_AFTER_DEATH,
    StopCase.HOME_PUT_BACK
)

/** Stop cases about the TV's home screen (launcher) setup. */
private val HOME_CASES = setOf(
    StopCase.HOME_SETUPWRAITH,
    StopCase.HOME_OTHER_LAUNCHER,
    StopCase.HOME_UNKNOWN,
    StopCase.HOME_USER_SAID_NO,
    StopCase.HOME_TIMED_OUT,
    StopCase.UNDONE,
    StopCase.HOME_PUT_BACK
)

/**
 * Only the Check screen receives the clock. The report routes are built from the current state, so
 * a tvId of "abc" gives "report/tv/abc" from Found and "report/problem/abc" from Stopped.
 */
@Composable
fun SetupFlow(
    state: SetupState,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
    onCopyCommands: (String) -> Unit = {},
    nowMs: () -> Long = ::setupFlowNowMs,
    // Navigates to a setup-flow route given as a full, slash-joined path.
    onRoute: (String) -> Unit = {}
) {
    when (state) {
        is SetupState.Probing -> ProbingScreen(state, extras, modifier)
        is SetupState.Found -> FoundScreen(
            state,
            extras,
            actions,
            modifier,
            onCopyCommands,
            onHelpAddTv = { onRoute("report/tv/${state.tvId.value}") }
        )
        is SetupState.Working -> WorkingScreen(state, extras, actions, modifier)
        is SetupState.Check -> CheckScreen(state, extras, actions, modifier, nowMs)
        is SetupState.Stopped -> StoppedScreen(
            state,
            extras,
            actions,
            modifier,
            onReport = { onRoute("report/problem/${state.tvId.value}") }
        )
        is SetupState.Done -> DoneScreen(state, extras, actions, modifier)
        // The connect states are ConnectFlow's.
        else -> Unit
    }
}

// =====================================================================
// Shared chrome
// =====================================================================

/**
 * The status chip falls back to CONNECTED when the extras carry no chip state.
 */
@Composable
private fun TopBar(
    extras: SetupExtras,
    /**
     * Renders the leading back chevron when non-null; null keeps the top bar
     * without a back action.
     */
    onBack: (() -> Unit)? = null
) {
    // With no tvName the trailing slot stays empty whatever chip state the extras carry; the
    // CONNECTED fallback only matters once a name is present.
    CytTopBar(
        onBack = onBack,
        trailing = {
            extras.tvName?.let { name ->
                TvStatusChip(name, (extras.chip ?: ChipState.CONNECTED).toTvStatus())
            }
        }
    )
}

/**
 * The default clock for SetupFlow, in wall-clock milliseconds.
 */
fun setupFlowNowMs(): Long = System.currentTimeMillis()

/**
 * The pattern gives day, short month name and 24-hour time in the given locale and the default
 * time zone. A new formatter is made on each call, so no SimpleDateFormat instance is shared.
 */
fun dateTime(ms: Long, locale: Locale): String =
    SimpleDateFormat("d MMM, HH:mm", locale).format(Date(ms))

@Composable
fun ProbingScreen(state: SetupState.Probing, extras: SetupExtras, modifier: Modifier = Modifier) {
    ScreenScaffold(glow = Glow.Tv, modifier = modifier, topBar = { TopBar(extras) }) {
        ProbingScreenContent(state)
    }
}

// =====================================================================
// Found
// =====================================================================

/** Whole days since [regretAtMs], or null when it is not set. */
fun staleDays(regretAtMs: Long, nowMs: Long): Int? =
    if (regretAtMs <= 0) null
    else ((nowMs - regretAtMs) / 86_400_000L).toInt().coerceAtLeast(0)

// ---------------------------------------------------------------------
// FoundScreen - the "Your choices" plan.
// ---------------------------------------------------------------------

/**
 * Plan screen. [onHelpAddTv] opens the add-tv flow from the
 * surface-needs-third-TV card; [onCopyCommands] is handed on to the
 * customise sheet.
 */
@Composable
fun FoundScreen(
    state: SetupState.Found,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
    onCopyCommands: (String) -> Unit = {},
    onHelpAddTv: () -> Unit = {},
) {
    val plusChoice = rememberPlusChoiceGuard()
    val privacyAvailable = state.plan.summary.groups
        .flatMap { it.rows }
        .any { !it.protected && it.pkg in FreePrivacyPolicy.packages }
    FoundScreen(
        state = state,
        extras = extras,
        actions = actions,
        privacyAvailable = privacyAvailable,
        onHelpAddTv = onHelpAddTv,
        plusChoice = plusChoice,
        themeSheetOpen = state.sheet == Sheet.THEME,
        onDismissSheet = { actions.intent(SetupIntent.Open(sheet = null)) },
        modifier = modifier,
    )
    when (state.sheet) {
        Sheet.CUSTOMISE -> CustomiseSheet(
            state = state,
            extras = extras,
            actions = actions,
            onCopyCommands = onCopyCommands,
        )
        Sheet.DOCK -> tv.garverio.feature.launcher.DockSheet(
            current = extras.dock,
            apps = extras.apps,
            columns = extras.dockColumns,
            onDone = { order ->
                actions.intent(SetupIntent.SetDock(order))
                actions.intent(SetupIntent.Open(sheet = null))
            },
            onDismiss = { actions.intent(SetupIntent.Open(sheet = null)) },
        )
        else -> Unit
    }
}

/*
 * Renders the setup flow's found-device screen in Compose. Each tap does one of three things: it
 * sends a SetupIntent through SetupActions.intent, it launches an activity by class name within
 * the app's own package, or it calls a callback supplied by the caller (help adding a TV, the Plus
 * choice, or sheet dismissal). SetupState.Found and SetupExtras are read-only inputs here. The
 * caller decides whether the theme sheet is visible through themeSheetOpen. The cleanup and home
 * goal rows share one highlight style, switched by a single remembered flag.
 */
// Found-device screen: title and intro, the goal rows, the action buttons and the safety line,
// plus the theme bottom sheet.
@Composable
private fun FoundScreen(
    state: SetupState.Found,
    extras: SetupExtras,
    actions: SetupActions,
    privacyAvailable: Boolean,
    onHelpAddTv: () -> Unit,
    plusChoice: (Boolean, () -> Unit) -> Unit,
    themeSheetOpen: Boolean,
    onDismissSheet: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is read during composition because the onClick lambdas below are not composable
    // and cannot read LocalContext themselves.
    val context: Context = LocalContext.current
    // Held in remembered state, so its value survives recomposition; it starts false, and while
    // false the goal rows below get no border, no tag and the theme's primary text color.
    val unlockedState = remember { mutableStateOf(false) }
    val unlocked by unlockedState
    // Paid access is checked once on entry and again each time this screen's activity resumes.
    val goalScope = rememberCoroutineScope()
    LaunchedEffect(Unit) { foundScreenUnlock(unlockedState) }
    DisposableEffect(context) {
        val app = context.applicationContext as Application
        val callbacks = FoundScreenCallbacks(context, goalScope, unlockedState)
        app.registerActivityLifecycleCallbacks(callbacks)
        FoundScreenDisposable(app, callbacks)
    }
    ScreenScaffold(Glow.Tv, modifier, topBar = { TopBar(extras = extras, onBack = { actions.back() }) }) {

        ScreenTitle(stringResource(R.string.cyt_ai_goal_title), modifier = Modifier.padding(top = 12.dp))
        Body(stringResource(R.string.cyt_ai_goal_intro), modifier = Modifier.padding(start = 4.dp, top = 10.dp, bottom = 20.dp))
        ListGroup {
            ListRow(
                title = stringResource(R.string.cyt_ai_goal_privacy),
                subtitle = stringResource(if (privacyAvailable) R.string.cyt_ai_goal_privacy_body else R.string.cyt_ai_goal_privacy_empty),
                onClick = {
                    actions.intent(SetupIntent.SelectFreePrivacy)
                },
            )
        }
        // Padding is applied first, then the border if unlocked; the else branch passes the bare
        // Modifier so that then() adds nothing.
        ListGroup(
            modifier = Modifier
                .padding(top = 12.dp)
                .then(
                    if (unlocked) {
                        Modifier.border(1.dp, Color(0xFF72E7BF), RoundedCornerShape(16.dp))
                    } else {
                        Modifier
                    }
                ),
        ) {
            ListRow(
                title = stringResource(R.string.cyt_ai_goal_cleanup),
                subtitle = stringResource(R.string.cyt_ai_goal_cleanup_body),
                value = if (unlocked) stringResource(R.string.cyt_ai_goal_unlocked) else null,
                titleColor = if (unlocked) Color(0xFF72E7BF) else CytTheme.colors.textPrimary,
                onClick = {
                    plusChoice(true) { actions.intent(SetupIntent.SelectPlusPlan) }
                },
            )
        }
        ListGroup(
            modifier = Modifier
                .padding(top = 12.dp)
                .then(
                    if (unlocked) {
                        Modifier.border(1.dp, Color(0xFF72E7BF), RoundedCornerShape(16.dp))
                    } else {
                        Modifier
                    }
                ),
        ) {
            ListRow(
                title = stringResource(R.string.cyt_ai_goal_home),
                subtitle = stringResource(R.string.cyt_ai_goal_home_body),
                value = if (unlocked) stringResource(R.string.cyt_ai_goal_unlocked) else null,
                titleColor = if (unlocked) Color(0xFF72E7BF) else CytTheme.colors.textPrimary,
                onClick = {
                    context.startActivity(
                        Intent()
                            .setClassName(context.packageName, "tv.garverio.app.LibraryActivity")
                            .putExtra("category", "home")
                    )
                },
            )
        }
        // Customise goes through the flow, which opens the CUSTOMISE sheet, unlike the theme
        // sheet, whose visibility comes in as a parameter.
        TertiaryButton(
            text = stringResource(R.string.found_customise),
            onClick = { actions.intent(SetupIntent.Open(Sheet.CUSTOMISE)) },
            modifier = Modifier.padding(top = 20.dp),
        )
        // Opens the installed-apps inventory for the found TV, keyed by tvId from the Found state.
        TertiaryButton(
            text = stringResource(R.string.cyt_ai_all_installed_apps),
            onClick = {
                context.startActivity(
                    Intent()
                        .setClassName(context.packageName, "tv.garverio.app.TvAppInventoryActivity")
                        .putExtra("tvId", state.tvId.value)
                )
            },
        )
        // This note sits directly under the inventory button, with only a small top padding
        // separating them.
        Body(
            text = stringResource(R.string.cyt_ai_profile_not_all_apps),
            modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        )
        // Shown only for an unrecognised model, both the banner and the help button appear
        // together, and the help action is left entirely to the caller.
        if (extras.unknownModel) {
            Banner(
                text = stringResource(R.string.found_unknown_body),
                tone = BannerTone.INFO,
                modifier = Modifier.padding(top = 16.dp),
            )
            TertiaryButton(
                text = stringResource(R.string.found_help_add_tv),
                onClick = onHelpAddTv,
            )
        }
        SafetyLine(
            text = stringResource(R.string.found_safety),
            modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 16.dp),
        )
    }
    // The sheet is composed outside ScreenScaffold, and closing it only calls onDismissSheet, so
    // the caller must clear themeSheetOpen for it to disappear.
    if (themeSheetOpen) {
        CytBottomSheet(onDismiss = onDismissSheet) {
            ThemeContent(extras, actions)
        }
    }
}

/*
 * Shows the customise sheet for a found setup state at 94% of screen height, plus an optional
 * second "why" sheet. Undo-snackbar and plus-choice state are remembered here and passed into the
 * sheet body below, which holds the why flag.

 */
@Composable
fun CustomiseSheet(
    state: SetupState.Found,
    extras: SetupExtras,
    actions: SetupActions,
    onCopyCommands: (String) -> Unit = {},
) {
    val undo = rememberUndoSnackbarState()
    val plusChoice = rememberPlusChoiceGuard()
    // Dismissing sends SetupIntent.Open(null) through actions instead of hiding anything here, so
    // the caller controls whether this sheet stays composed.
    CustomiseSheet(state, extras, actions, plusChoice, undo, onCopyCommands, onDismiss = { actions.intent(SetupIntent.Open(null)) })
}

/*
 * Shows a found setup plan in a bottom sheet with a scrolling customise list, an undo snackbar, a
 * safety line and a button to start the clean. The list's show-why callback sets the local flag
 * whyOpen, which opens a second sheet with WhyContent. The start button hands plusChoice whether
 * FreePrivacyPolicy rejects the plan, along with a continuation that sends the setup intents.
 */
@Composable
private fun CustomiseSheet(
    state: SetupState.Found,
    extras: SetupExtras,
    actions: SetupActions,
    plusChoice: (Boolean, () -> Unit) -> Unit,
    undo: UndoSnackbarState,
    onCopyCommands: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The flag is remembered only while this composable stays in composition, so the why sheet
    // starts closed each time the customise sheet is shown again.
    var whyOpen by remember { mutableStateOf(false) }

    CytBottomSheet(onDismiss = onDismiss, modifier = Modifier.fillMaxHeight(0.94f)) {
        // The weight lets this box take the height left over, which keeps the safety line and
        // button below the scrolling list.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                CustomiseContent(
                    state = state,
                    extras = extras,
                    actions = actions,
                    undo = undo,
                    onCopyCommands = onCopyCommands,
                    onWhy = { whyOpen = true },
                )
            }
            // The snackbar is drawn after the Column in the same Box, so it sits on top of the
            // list's bottom edge.
            UndoSnackbarHost(undo, Modifier.align(Alignment.BottomCenter))
        }

        SafetyLine(stringResource(R.string.found_safety), Modifier.padding(top = 12.dp, bottom = 10.dp))
        // The button is enabled only when the plan switches at least one thing off, so a count of
        // 0 disables it.
        val switchOff = state.plan.summary.switchOffCount
        // Offers plus when the free policy does not allow this plan, then starts the clean.
        PrimaryButton(
            text = stringResource(R.string.found_make_clean),
            loading = extras.starting,
            enabled = switchOff > 0,
            onClick = {
                val allow = FreePrivacyPolicy.allows(state.plan.kind, state.plan.steps.map { it.op }, !state.plan.sections.isEmpty())
                plusChoice(!allow) {
                    // These intents are sent in this order, and only when plusChoice runs the
                    // continuation it was given.
                    actions.intent(SetupIntent.Open(null))
                    actions.intent(SetupIntent.MakeItClean)
                }
            },
        )
    }

    // The why sheet opens over the customise sheet.
    if (whyOpen) {
        CytBottomSheet(onDismiss = { whyOpen = false }) {
            WhyContent(state)
        }
    }
}

/*
 * Builds the customise sheet for a found setup plan: a header with live counts, an info banner,
 * the plan's groups as open sections or collapsed cards, and a final protected section. Rows that
 * are kept are pulled out of every group into that protected section, and groups left with no rows
 * are dropped. Which groups are open is held in a saveable list of ids. Expanding or collapsing a
 * group edits that list, which regroups the segments on the next composition. Row toggles go
 * through the plus-choice guard before keepWithUndo runs.
 */
/**
 * initiallyOpen is read only when the saveable state is first created; null means every shown
 * group starts open.
 */
@Composable
fun ColumnScope.CustomiseContent(
    state: SetupState.Found,
    extras: SetupExtras,
    actions: SetupActions,
    undo: UndoSnackbarState,
    onWhy: () -> Unit,
    onCopyCommands: (String) -> Unit,
    initiallyOpen: List<String>? = null,
) {
    val plusChoice = rememberPlusChoiceGuard()
    val summary = state.plan.summary
    // Summed before kept rows are filtered out, so total counts protected rows too.
    val total = summary.groups.sumOf { it.total }
    val off = summary.switchOffCount
    val custom = state.level == Level.CUSTOM
    val keptText = stringResource(R.string.customise_snackbar_kept)
    val offText = stringResource(R.string.customise_snackbar_off)
    val locale = LocalConfiguration.current.locales[0]

    // The off count's own text is passed as the emphasis, so with 40 total and 7 off, the "7"
    // inside the message is the highlighted part.
    SheetHeader(
        title = stringResource(R.string.customise_title),
        trailing = rememberEmphasis(
            msg(R.string.customise_live, "total" to total, "off" to off),
            off.toString(),
        ),
        subtitle = stringResource(R.string.customise_nothing_deleted),
    )
    Banner(
        text = stringResource(R.string.cyt_ai_tier_help),
        tone = BannerTone.INFO,
        modifier = Modifier.padding(top = 12.dp),
    )

    // Kept rows from all groups are gathered in group order, and only into the protected section.
    val protectedRows = summary.groups.flatMap { g -> g.rows.filter { it.kept } }
    // A group whose rows are all kept ends up empty and is removed, so it gets neither a section
    // nor a card.
    val groups = summary.groups
        .map { g -> g.copy(rows = g.rows.filterNot { it.kept }) }
        .filter { it.rows.isNotEmpty() }

    // Ids of the groups shown open; defaults to every group open.
    var openIds by rememberSaveable {
        // Only membership is ever tested, so a saved id that matches no current group has no
        // effect.
        mutableStateOf(initiallyOpen ?: groups.map { it.id })
    }
    // Consecutive collapsed groups coalesce into one card; an open group stands alone.
    var segments: MutableList<List<GroupSummary>> = mutableListOf()
    // For groups A, B, C, D with only B open, the segments are [A], [B], [C, D]. C starts a new
    // segment because the segment before it is open, and D joins C's segment.
    for (g in groups) {
        val open = g.id in openIds
        val lastSeg = segments.lastOrNull()
        val coalesce = !open && lastSeg != null && lastSeg.first().id !in openIds
        if (coalesce) segments[segments.lastIndex] = lastSeg!! + g else segments.add(listOf(g))
    }
    segments.forEach { seg ->
        val g = seg.first()
        // Keyed by the segment's first group id, so composition state follows that group when the
        // segments shift.
        key(g.id) {
            // A segment whose first group is open always holds just that one group.
            if (g.id in openIds) {
                // Remembered so a per-app toggle doesn't hand GroupSection new callbacks.
                val onCollapse = remember(g) {
                    {
                        openIds = openIds - g.id
                    }
                }
                // The callback is rebuilt only when a captured input changes, including the locale
                // and the snackbar texts.
                val onToggle = remember(plusChoice, actions, keptText, offText, locale, undo) {
                    { row: tv.garverio.core.planner.RowSummary ->
                        val enabling = !row.off && ChoiceAccess.requiresPlus(row.pkg.value)
                        plusChoice(enabling) {
                            keepWithUndo(actions, row, keptText, offText, locale, undo, plusChoice)
                        }
                    }
                }
                GroupSection(g = g, custom = custom, onCollapse = onCollapse, onToggle = onToggle)
            } else {
                // Each group in the collapsed run becomes its own entry, keyed by its group id.
                val collapsed = seg.map { grp ->
                    DiffGroup(
                        key = grp.id,
                        title = PackageCopy.text(LocalContext.current, grp.title),
                        items = grp.rows.map { it.toItem() },
                    )
                }
                CollapsedGroupsCard(
                    groups = collapsed,
                    onExpand = { group ->
                        openIds = openIds + group.key
                    },
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }

    // The protected section is shown only when at least one row is kept.
    if (protectedRows.isNotEmpty()) {
        ProtectedGroupSection(
            title = stringResource(R.string.customise_protected_title),
            items = protectedRows.map { it.toItem() },
            onWhy = onWhy,
            modifier = Modifier.padding(top = 16.dp),
            showPackageNames = custom,
        )
    }
}

/*
 * Compose pieces for the setup flow that turn planner group and row summaries into on-screen
 * content. Each row becomes a diff item with package copy and a Plus suffix, and each group
 * becomes a collapsible section. Row toggles send keep intents through SetupActions. A why sheet
 * lists the rows that stay protected; the dock sheet is the launcher's DockSheet.
 */
// Flips the row's keep state and offers an undo that may first need the Plus check.
private fun keepWithUndo(
    actions: SetupActions,
    row: RowSummary,
    keptText: String,
    offText: String,
    locale: Locale,
    undo: UndoSnackbarState,
    plusChoice: (Boolean, () -> Unit) -> Unit,
) {
    // The row passed in is the snapshot from before the toggle, so row.off still holds the old
    // value for the message and the undo below.
    actions.intent(SetupIntent.Keep(row.pkg, row.off))
    val template = if (row.off) keptText else offText
    // The template is formatted with the named argument "name" set to the row's friendly name,
    // using the given locale.
    val message = MessageFormat(template, locale)
        .format(mapOf("name" to row.friendlyName))
    undo.show(message) {
        // The undo callback reuses the same pre-toggle row and re-sends Keep with the opposite
        // flag. It is routed through plusChoice, and the Plus flag is true only when row.off was
        // true and the package needs Plus.
        plusChoice(row.off && ChoiceAccess.requiresPlus(row.pkg.value)) {
            actions.intent(SetupIntent.Keep(row.pkg, !row.off))
        }
    }
}

@Composable
private fun RowSummary.toItem(): DiffItem {
    val context = LocalContext.current
    val copy = PackageCopy.of(context, pkg.value)
    // Protected rows never get the suffix, even when their package would need Plus.
    val paid = if (!protected && ChoiceAccess.requiresPlus(pkg.value)) " · Plus" else ""
    val supporting = buildString {
        append(copy.description)
        append('\n')
        append(copy.effect)
    }
    // The package name serves as both the key and the badge. GroupSection matches toggles back to
    // rows by this key.
    return DiffItem(
        key = pkg.value,
        name = copy.title + paid,
        description = supporting,
        packageName = pkg.value,
        off = off,
        fixed = protected && off,
    )

}

/**
 * True for protected rows whose off flag is false. WhyContent uses it to pick which rows to
 * explain.
 */
private val RowSummary.kept: Boolean
    get() = protected && !off

@Composable
private fun GroupSection(g: GroupSummary, custom: Boolean, onCollapse: () -> Unit, onToggle: (RowSummary) -> Unit) =
    DiffGroupSection(
        group = DiffGroup(
            key = g.id,
            title = PackageCopy.text(LocalContext.current, g.title),
            items = g.rows.map { it.toItem() },
        ),
        onToggle = { item ->
            g.rows.firstOrNull { it.pkg.value == item.key && !it.protected }?.let(onToggle)
        },
        modifier = Modifier.padding(top = 16.dp),
        showPackageNames = custom,
        visibleCount = g.rows.size,
        onCollapse = onCollapse,

    )

@Composable
fun WhyContent(state: SetupState.Found) {
    SheetHeader(stringResource(R.string.customise_protected_why_title))
    // Rows from all groups are flattened in group order, and only those matching RowSummary.kept
    // are shown.
    state.plan.summary.groups.flatMap { group -> group.rows.filter { it.kept } }.forEach { row ->
        Text(
            text = row.friendlyName,
            style = CytTheme.type.titleMedium,
            color = CytTheme.colors.textPrimary,
            modifier = Modifier.padding(top = 16.dp),
        )
        // Falls back to the row's general description when no protection reason is set.
        Body(
            text = row.whyProtected ?: row.description,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/*
 * Renders the content of two setup screens: progress shown while a run is working, and a check
 * screen that counts down to a confirmation deadline. The working content turns engine narration
 * lines into design-component lines and shows a thumbnail, taking the state's thumbnail before the
 * run's. The check screen keeps its own clock state, advanced by a launched effect, and passes the
 * remaining and total window times and a locale-formatted list of dock names to
 * checkScreenContent. stopAndUndo clears the asking flag, then sends the StopAndUndo intent.
 */
@Composable
internal fun ColumnScope.workingScreenContent(
    run: RunState.Running,
    extras: SetupExtras,
    state: SetupState.Working,
) {
    val findingItTitle = stringResource(R.string.working_title)
    val pct = run.percent
    val progressNarration = run.narration.toLines()
    ProgressNarration(
        findingItTitle,
        pct,
        progressNarration,
        Modifier.padding(top = 8.dp),
    )
    if (extras.rollingBack) {
        StatusLine(
            stringResource(R.string.working_putting_back),
            Modifier.padding(start = 4.dp, top = 16.dp),
        )
    }
    // The state's thumbnail takes precedence, and the run's thumbnail is used only when it is
    // null.
    val screenshot = rememberPng(state.thumbnail ?: run.thumbnail)
    val screenWasCaptured = stringResource(R.string.working_thumbnail_cd)
    TvThumbnail(
        screenshot,
        screenWasCaptured,
        Modifier.padding(top = 20.dp),
        label = stringResource(R.string.working_thumbnail_caption),

    )
    Body(
        stringResource(R.string.working_keep_on),
        Modifier.padding(start = 4.dp, top = 16.dp),
    )
}

private fun stopAndUndo(actions: SetupActions, asking: MutableState<Boolean>) {
    // The asking flag is reset before the intent is sent.
    asking.value = false
    actions.intent(SetupIntent.StopAndUndo)
}

/**
 * Keys carry the index, so repeated text such as "Scan" at positions 0 and 2 still gives distinct
 * keys, "0:Scan" and "2:Scan".
 */
private fun List<tv.garverio.core.engine.NarrationLine>.toLines(): List<NarrationLine> =
    mapIndexed { i, l ->
        NarrationLine(
            "$i:${l.text}",
            l.text,
            when (l.state) {
                NarrationState.DOING -> tv.garverio.ui.design.component.NarrationState.DOING
                NarrationState.DONE -> tv.garverio.ui.design.component.NarrationState.DONE
                NarrationState.UPCOMING -> tv.garverio.ui.design.component.NarrationState.UPCOMING
                // The design states have no failed case, so both SKIPPED and FAILED are shown as
                // SKIPPED.
                NarrationState.SKIPPED,
                NarrationState.FAILED -> tv.garverio.ui.design.component.NarrationState.SKIPPED
            },
        )
    }

@Composable
fun CheckScreen(
    state: SetupState.Check,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
    nowMs: () -> Long = System::currentTimeMillis,
) {
    val run = state.run
    // The clock is seeded from nowMs, which can be swapped out. With a fixed clock the loop below
    // ends after one tick.
    var now by remember { mutableLongStateOf(nowMs()) }
    // Ticks once a second until the deadline; stops early if the clock does not move.
    LaunchedEffect(run.deadlineMs) {
        // The effect restarts whenever deadlineMs changes.
        while (now < run.deadlineMs) {
            delay(1000L)
            val t = nowMs()
            if (t == now) break
            now = t
        }
    }
    // For example, a deadline of 30000 with now at 32000 gives -2000, which is clamped to 0.
    val remaining = (run.deadlineMs - now).coerceAtLeast(0L)
    // The window is clamped to at least 1, so a zero window yields a total of 1 instead of 0.
    val total = run.section.confirmWindowMs.coerceAtLeast(1L)
    val shot = rememberPng(state.thumbnail ?: run.thumbnail)
    val locale = LocalConfiguration.current.locales[0]
    // Only the first dockColumns names are listed.
    val inDock = state.dockNames.take(extras.dockColumns)
    // The list is reformatted only when the name slice or the locale changes. In English, three
    // names format as "A, B, and C".
    val names = remember(inDock, locale) { ListFormatter.getInstance(locale).format(inDock) }
    val dock = if (inDock.isEmpty()) {
        stringResource(R.string.check_dock_sentence_empty)
    } else {
        msg(R.string.check_dock_sentence, "dock" to names)
    }
    ScreenScaffold(
        Glow.Tv,
        modifier,
        topBar = { TopBar(extras) },
        scrollable = false,
    ) {
        checkScreenContent(shot, inDock, dock, run, remaining, total, actions)
    }
}

/*
 * Builds the restart part of the setup flow's done screen, plus a helper that picks a display name
 * for a package in the done summary. RestartCard reads restartState from the Done state and shows
 * one of three layouts: idle or not back, restarting, or back. SetupExtras adds the slow-restart
 * hint and the re-enabled count. The only action is the button, which sends SetupIntent.Restart
 * through SetupActions.
 */
// Reviewed packages use their reviewed title; otherwise a recorded label is used
// when it differs from the raw package name, with the copy title as fallback.
private fun receiptName(context: Context, summary: DoneSummary, pkg: String): String {
  val content = PackageCopy.of(context, pkg)
  return when {
        // A reviewed title wins even when the summary recorded a label for this package.
        PackageCopy.reviewed(context, pkg) -> content.title
        else -> summary.packageLabels[PackageName(pkg)]
              ?.takeIf { it != pkg }
              ?: content.title
   }
}

@Composable
private fun RestartCard(state: SetupState.Done, extras: SetupExtras, actions: SetupActions) {
  // Copied into a local so the when branches and the null check below all test the same value.
  val restart = state.restartState
  val title = stringResource(R.string.restart_card_title)
  // The same title is paired with a recommended or an optional note, depending on
  // summary.restartRecommended.
  val note = stringResource(
        when {
              state.summary.restartRecommended -> R.string.restart_card_recommended
              else -> R.string.restart_card_optional
         }
   )
  ListGroup(
        Modifier.padding(top = 18.dp),
        GroupTone.RAISED,
   ) {
    when (restart) {
          // Idle and not back share one row, but only the idle case (null) gets the restart
          // button; a TV not back has its stop card below.
          null, is RestartState.NotBack -> ListRow(
                title = title,
                subtitle = note,
                trailing = if (restart == null) {
                  {
                    SmallGlassButton(
                          stringResource(R.string.restart_button),
                          remember(actions) { { actions.intent(SetupIntent.Restart) } },
                     )
                  }
                } else null,
         )
          
          is RestartState.Restarting -> {
            ListRow(title = title, subtitle = stringResource(R.string.restart_intro), trailing = { CircularProgressIndicator() })
            // The slow hint appears under the spinner only while extras.restartSlow is true.
            if (extras.restartSlow) Body(stringResource(R.string.restart_slow), Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp))
          }
          
          is RestartState.Back -> {
            ListRow(title = title)

            Column(
                  Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                  verticalArrangement = Arrangement.spacedBy(8.dp),
             ) {
              CheckLine(stringResource(R.string.restart_progress_home))
              // Shown only for a count above zero, with the count passed under the "count" key.
              if (extras.restartReenabled > 0) CheckLine(msg(R.string.restart_came_back, "count" to extras.restartReenabled))
              CheckLine(stringResource(R.string.restart_progress_good))
            }
          }
         }
  }
}


/*
 * Renders the probing step of setup inside a column: a localized status line, then a progress bar
 * whose fill shows how far the current probe stage is through all stages.
 */
// Content of the probing screen: a status line and a progress bar that reports the current probe stage.
@Composable
private fun ColumnScope.ProbingScreenContent(state: SetupState.Probing) {
    StatusLine(
        text = stringResource(R.string.probing_line),
        modifier = Modifier.padding(start = 4.dp, top = 20.dp),
    )
    val allStages = ProbeStage.entries
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block.
    val probingCd = stringResource(R.string.probing_progress_cd)
    // Counts the current stage as done, so the second of four stages gives 2/4 = 0.5 and the last
    // stage gives 1.0.
    val progress = (allStages.indexOf(state.stage) + 1).toFloat() / allStages.size
    ProgressBar(
        progress = progress,
        modifier = Modifier
            .padding(top = 16.dp)
            .semantics { contentDescription = probingCd },
    )
}

/*
 * Composable setup screens: a theme picker built from the setup extras, and a working screen that
 * shows a run's progress and offers a stop button behind a confirmation sheet. Data comes in
 * through SetupState and SetupExtras. User choices leave only through actions.intent as
 * SetupIntent values.
 */
@Composable
fun ThemeContent(extras: SetupExtras, actions: SetupActions) {
    SheetHeader(stringResource(R.string.theme_title))
    // The built-in default entry is placed first, and any extras theme with id "default" is
    // filtered out, so the default appears exactly once. Other themes keep their order from
    // extras.
    val options =
        listOf(
            // The default theme always comes first.
            ThemeOption(
                id = "default",
                name = stringResource(R.string.theme_default),
                description = stringResource(R.string.theme_default_desc),
                swatch = themeSwatch("default"),
            ),
        ) +
            extras.themes.filter { it.id != "default" }.map { theme ->
                ThemeOption(
                    id = theme.id,
                    name = theme.name,
                    // Use the localized description when one exists for this theme.
                    description = themeDescription(theme.id) ?: theme.description,
                    swatch = themeSwatch(theme.id),
                )
            }
    // When there is no draft, or the draft has no theme id, the current id falls back to
    // "default". The onSelect lambda is remembered per actions instance so it stays the same
    // object across recompositions.
    ThemePicker(
        options = options,
        selectedId = extras.draft?.themeId ?: "default",
        onSelect = remember(actions) { { actions.intent(SetupIntent.SetTheme(it.id)) } },
        modifier = Modifier.padding(top = 16.dp),
    )
}

/**
 * Returns null for any id without a localized string, which makes the caller fall back to the
 * theme's own description.
 */
@Composable
private fun themeDescription(id: String): String? =
    when (id) {
        "aurora" -> stringResource(R.string.theme_aurora_desc)
        "six-columns" -> stringResource(R.string.theme_six_columns_desc)
        else -> null
    }

@Composable
fun WorkingScreen(
    state: SetupState.Working,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
) {
    val run = state.run
    // rememberSaveable keeps the pending-confirmation flag through configuration changes. Pressing
    // stop only sets this flag; the cancel intent is sent later, from the sheet.
    val asking = rememberSaveable { mutableStateOf(false) }
    ScreenScaffold(
        glow = Glow.Tv,
        bottomBar = {
            ActionColumn {
                // During rollback the button shows the stopping label and is disabled. It is drawn
                // subdued unless highlightStop is set.
                TertiaryButton(
                    text = stringResource(
                        if (extras.rollingBack) R.string.working_stopping else R.string.working_stop,
                    ),
                    onClick = remember(asking) { { asking.value = true } },
                    enabled = !extras.rollingBack,
                    quiet = !extras.highlightStop,
                )
            }
        },
        modifier = modifier,
        topBar = { TopBar(extras) },
    ) {
        workingScreenContent(run, extras, state)
    }
    // A null confirm hides the sheet, so it also closes once rollback starts, even if asking is
    // still true. Confirming clears asking and then sends StopAndUndo.
    ConfirmSheetFor(
        confirm = Confirmations.stopAndUndo.takeIf { asking.value && !extras.rollingBack },
        onConfirm = { stopAndUndo(actions, asking) },
        onCancel = { asking.value = false },
    )
}

/*
 * Builds two setup-flow screens: a countdown check that asks the user to confirm what they see,
 * and a stopped screen with a details sheet and a confirmation sheet. Stop actions pass through
 * handleStopAction. Actions that need confirmation are held in the saveable asking state until
 * ConfirmSheetFor confirms or dismisses them. The rest are sent to SetupActions as intents right
 * away.
 */
/**
 * Maps the awaiting-confirm run onto CountdownConfirm. The yes and no lambdas are remembered per
 * actions, so they stay the same object across recompositions until actions changes.
 */
@Composable
internal fun ColumnScope.checkScreenContent(
    shot: ImageBitmap?,
    inDock: List<*>,
    dock: String,
    run: RunState.AwaitingConfirm,
    remaining: Long,
    total: Long,
    actions: SetupActions,
) {
    CountdownConfirm(
        overline = stringResource(R.string.check_overline),
        title = stringResource(R.string.check_title),
        thumbnail = shot,
        thumbnailDescription = msg(R.string.check_thumbnail_cd, "count" to inDock.size),
        sentence = "$dock ${stringResource(R.string.check_thumbnail_note)}",
        instruction = stringResource(R.string.check_press_home),
        liveCheck = stringResource(R.string.check_live_ok),
        liveCheckPassed = run.homeCheck == true,
        remainingMs = remaining,
        totalMs = total,
        timeoutSentence = stringResource(R.string.check_countdown_text),
        yesLabel = stringResource(R.string.check_yes),
        noLabel = stringResource(R.string.check_no),
        onYes = remember(actions) { { actions.intent(SetupIntent.YesISeeIt) } },
        onNo = remember(actions) { { actions.intent(SetupIntent.NoPutItBack) } },
        noThumbnailSentence = "$dock ${stringResource(R.string.check_no_thumbnail_note)}",

    )
}

/**
 * The details sheet and the confirmation sheet are drawn after the scaffold, as siblings in the
 * same composition.
 */
@Composable
fun StoppedScreen(
    state: SetupState.Stopped,
    extras: SetupExtras,
    actions: SetupActions,
    modifier: Modifier = Modifier,
    /** Report action; a no-op by default. */
    onReport: () -> Unit = {},
) {
    val card = state.card
    // rememberSaveable keeps the sheet open across configuration changes.
    var detailsShown by rememberSaveable { mutableStateOf(false) }
    // Keyed on card.case, so a different stop case starts with no pending action instead of
    // carrying the old one over.
    var asking by rememberSaveable(card.case) { mutableStateOf<StopAction?>(null) }

    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = @Composable { TopBar(extras) },
        content = {
            stoppedContent(
                card = card,
                extras = extras,
                asking = asking,
                actions = actions,
                detailsShown = detailsShown,
                onReport = onReport,
                onAction = { action -> handleStopAction(card, actions, { asking = it }, action) },
                onDetails = { detailsShown = true },
            )
        },
    )

    if (detailsShown) {
        CytBottomSheet(
            onDismiss = { detailsShown = false },
            content = { stoppedSheetContent(extras) },
        )
    }

    // Reading the delegated state into a local gives one fixed value for both the lookup and the
    // remembered onConfirm.
    val pending = asking
    ConfirmSheetFor(
        confirm = pending?.let { Confirmations.forStopAction(card.case, it) },
        onConfirm = remember(pending, actions) { { confirmPendingStop(pending, askingStopAction = { asking = it }, actions) } },
        onCancel = remember(card.case) { { asking = null } },
    )
}

/**
 * The stop card: each action goes to [onAction], guarded where the case's action acts on the TV.
 * The report cases link to [onReport]; the others link to the details sheet while there are
 * commands to show and it isn't open. The card is busy while a reconnect is under way.
 */
@Composable
private fun ColumnScope.stoppedContent(
    card: StopCard,
    extras: SetupExtras,
    asking: StopAction?,
    actions: SetupActions,
    detailsShown: Boolean,
    onReport: () -> Unit,
    onAction: (StopAction) -> Unit,
    onDetails: () -> Unit,
) {
    val report = card.case in REPORT_CASES
    tv.garverio.ui.design.component.StopCard(
        title = card.title,
        body = card.body,
        modifier = Modifier.padding(top = 20.dp),
        primaryLabel = card.primary,
        onPrimary = { onAction(StopAction.PRIMARY) },
        secondaryLabel = card.secondary,
        onSecondary = { onAction(StopAction.SECONDARY) },
        tertiaryLabel = card.tertiary,
        onTertiary = { onAction(StopAction.TERTIARY) },
        detailsLabel = when {
            report -> stringResource(R.string.stop_report)
            extras.commands.isNotEmpty() && !detailsShown -> stringResource(R.string.stop_show_details)
            else -> null
        },
        onDetails = if (report) onReport else onDetails,
        busyText = if (extras.reconnect == Reconnect.TRYING) stringResource(R.string.stop_connection_lost_reconnecting) else null,
        primaryGuarded = card.case.primaryActs(),

        secondaryGuarded = card.case.secondaryActs(),
        tertiaryGuarded = card.case.tertiaryActs(),
    )
}

/** The details sheet: the commands of this setup, one a line. */
@Composable
private fun ColumnScope.stoppedSheetContent(extras: SetupExtras) {
    SheetHeader(stringResource(R.string.stop_show_details))
    MonospaceBlock(extras.commands, Modifier.padding(top = 16.dp))
}

/** Runs the confirmed stop action: the pending action is cleared first, then sent to the flow. */
private fun confirmPendingStop(pending: StopAction?, askingStopAction: (StopAction?) -> Unit, actions: SetupActions) {
    askingStopAction(null)
    if (pending != null) actions.intent(SetupIntent.StopAction(pending))
}


// Actions that need confirmation are parked in the confirm sheet; the rest go straight to the flow.
private fun handleStopAction(
    card: StopCard,
    actions: SetupActions,
    asking: (StopAction?) -> Unit,
    action: StopAction,
) {
    // The lookup is keyed on both card.case and action, so the same action may be confirmed for
    // one case and sent directly for another.
    if (Confirmations.forStopAction(card.case, action) != null) asking(action)
    else actions.intent(SetupIntent.StopAction(action))
}

/*
 * Builds the done screen of setup as one column of sections, using a DoneSummary, SetupExtras and
 * the Done state, and sends every tap back as a SetupIntent through actions.intent. Titles and
 * lead text come from flags: the receipt wording when some packages stay unconfirmed, and the
 * nothing wording when extras.doneNothing is set. The finishing value changes the second check
 * line between finished and pending. A stop card of the after-restart case scrolls itself into
 * view once it has been laid out.
 */
/**
 * The done screen: the body below in the setup scaffold, with Finish at the bottom. A missing
 * finishing state reads as done.
 */
@Composable
fun DoneScreen(state: SetupState.Done, extras: SetupExtras, actions: SetupActions, modifier: Modifier = Modifier) {
    val locale = LocalConfiguration.current.locales[0]
    val finishing = extras.finishing ?: Finishing.DONE
    ScreenScaffold(
        glow = Glow.Done,
        modifier = modifier,
        topBar = { TopBar(extras) },
        bottomBar = {
            PrimaryButton(
                text = stringResource(if (finishing == Finishing.SWITCHING) R.string.done_finishing else R.string.done_finish),
                onClick = { actions.intent(SetupIntent.Finish) },
                loading = finishing == Finishing.SWITCHING,
            )
        },
    ) {
        DoneScreen(extras, state.summary, state, actions, locale, finishing)
    }
}

// The body of the done screen, which lays out the hero mark, the title and lead, the restore
// summary, the receipt lists, the restore options and the stop card.
@Composable
private fun ColumnScope.DoneScreen(extras: SetupExtras, summary: DoneSummary, state: SetupState.Done, actions: SetupActions, locale: Locale, finishing: Finishing) {
    // stringResource is composable, so it cannot be called inside the semantics lambda; reading it
    // here gives the text-less check mark a spoken label.
    val doneCd = stringResource(R.string.done_hero_cd)
    Box(
        modifier = Modifier.padding(start = 6.dp, top = 16.dp).semantics { contentDescription = doneCd },
    ) {
        GlassCheckMark()
    }
    val nothing = extras.doneNothing
    // Unconfirmed packages outrank doneNothing for the title: with one unconfirmed package and
    // nothing also set, when takes its first true branch and the receipt title wins.
    val receiptOnly = summary.notConfirmedPackages.isNotEmpty()
    ScreenTitle(
        text = stringResource(when {
            receiptOnly -> R.string.done_receipt_title
            nothing -> R.string.done_title_nothing
            else -> R.string.done_title
        }),
        modifier = Modifier.padding(top = 22.dp),
        size = TitleSize.DISPLAY,
    )
    // doneNothingWhy is only read when nothing is set; KEPT_ON is checked before STOPPED, and
    // unknownModel matters only when neither reason applies. Otherwise the switched-off count
    // fills the body, and done_body_no_home is used when summary.homeScreenOn is false.
    val lead = if (nothing)
        stringResource(when {
            extras.doneNothingWhy == NothingWhy.KEPT_ON -> R.string.done_body_nothing_kept
            extras.doneNothingWhy == NothingWhy.STOPPED -> R.string.done_body_nothing_stopped
            extras.unknownModel -> R.string.done_body_nothing_unknown
            else -> R.string.done_body_nothing
        })
    else if (summary.homeScreenOn) msg(R.string.done_body, "count" to summary.switchedOff)
    else msg(R.string.done_body_no_home, "count" to summary.switchedOff)
    Lead(
        text = lead,
        modifier = Modifier.padding(top = 8.dp),
    )
    Column(
        modifier = Modifier.padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The restore point time in milliseconds goes through dateTime with the locale passed in
        // to this screen.
        CheckLine(msg(R.string.done_restore_saved, "date" to dateTime(summary.restorePointAtMs, locale)))
        // Text and mark follow finishing separately: DONE shows the finished text and every other
        // value shows the debug note, while only SWITCHING shows the pending mark, so any other
        // non-DONE value pairs the debug note with a done mark.
        CheckLine(
            text = stringResource(if (finishing == Finishing.DONE) R.string.done_finished else R.string.done_debug_note),
            state = if (finishing == Finishing.SWITCHING) CheckState.PENDING else CheckState.DONE,
        )
    }
    // One line for each kept TV input name; an empty list adds nothing.
    extras.doneKept.forEach { name ->
        Body(msg(R.string.kept_tv_input, "name" to name), modifier = Modifier.padding(start = 4.dp, top = 12.dp))
    }
    Body(stringResource(R.string.done_receipt_body), modifier = Modifier.padding(top = 16.dp))
    // LocalContext.current can only be read in composable scope, so it is taken once here and
    // reused by both receipt lists for names and PackageCopy text.
    val receiptContext = LocalContext.current
    if (summary.confirmedPackages.isNotEmpty()) {
        Overline(stringResource(R.string.done_receipt_confirmed), modifier = Modifier.padding(top = 16.dp))
        ListGroup(modifier = Modifier.padding(top = 8.dp), tone = GroupTone.RAISED) {
            summary.confirmedPackages.forEachIndexed { index, packageName ->
                val pkg = packageName.value
                // One PackageCopy supplies both purpose and effect, joined with a newline into a
                // single supporting text.
                val copy = PackageCopy.of(receiptContext, pkg)
                ListRow(
                    title = receiptName(receiptContext, summary, pkg),
                    subtitle = msg(R.string.done_receipt_purpose, "description" to copy.description) +
                        "\n" + msg(R.string.done_receipt_effect, "effect" to copy.effect),
                )
                // Dividers go only between rows: with three packages, indices 0 and 1 get one and
                // index 2, the lastIndex, does not.
                if (index < summary.confirmedPackages.lastIndex) ListDivider()
            }
        }
    } else {
        // When no package was confirmed, this single line stands in for the whole confirmed group.
        Body(stringResource(R.string.done_receipt_empty), modifier = Modifier.padding(top = 12.dp))
    }
    if (summary.notConfirmedPackages.isNotEmpty()) {
        Overline(stringResource(R.string.done_receipt_unconfirmed), modifier = Modifier.padding(top = 16.dp))
        // The unconfirmed group uses the default tone and shows only the description, without the
        // effect line.
        ListGroup(modifier = Modifier.padding(top = 8.dp)) {
            summary.notConfirmedPackages.forEachIndexed { index, packageName ->
                val pkg = packageName.value
                ListRow(
                    title = receiptName(receiptContext, summary, pkg),
                    subtitle = PackageCopy.of(receiptContext, pkg).description,
                )
                if (index < summary.notConfirmedPackages.lastIndex) ListDivider()
            }
        }
    }
    // Always shown, whatever the summary holds; tapping sends OpenRestore.
    ListGroup(modifier = Modifier.padding(top = 18.dp), tone = GroupTone.RAISED) {
        ListRow(
            title = stringResource(R.string.done_restore_options),
            subtitle = stringResource(R.string.done_restore_options_body),
            onClick = { actions.intent(SetupIntent.OpenRestore) },
        )
    }
    // RestartCard is left out when nothing was changed.
    if (!nothing) RestartCard(state, extras, actions)
    // Only a card of case NOT_BACK_AFTER_RESTART is drawn here; a null card or any other case
    // renders nothing.
    extras.card?.takeIf {
        it.case == StopCase.NOT_BACK_AFTER_RESTART
    }?.let { stopCard ->
        val bring = remember { BringIntoViewRequester() }
        // Keyed on the case, so a new case starts again at false. onGloballyPositioned sets it to
        // true after the first layout, which relaunches the effect below. Later layouts write the
        // same true value, so the scroll runs once for each key.
        var placed by remember(stopCard.case) { mutableStateOf(false) }
        // Scroll the stop card into view once it has been laid out.
        LaunchedEffect(placed) {
            if (placed) bring.bringIntoView()
        }
        // Each button sends a StopAction intent, PRIMARY or SECONDARY. The modifier order attaches
        // the requester and the layout callback to the card itself.
        tv.garverio.ui.design.component.StopCard(
            primaryLabel = stopCard.primary,
            secondaryLabel = stopCard.secondary,
            onPrimary = { actions.intent(SetupIntent.StopAction(StopAction.PRIMARY)) },
            onSecondary = { actions.intent(SetupIntent.StopAction(StopAction.SECONDARY)) },
            primaryGuarded = stopCard.case.primaryActs(),

            modifier = Modifier.padding(top = 10.dp)
                .bringIntoViewRequester(bring)
                .onGloballyPositioned { placed = true },
            title = stopCard.title,
            body = stopCard.body,
        )
    }
    ListGroup(modifier = Modifier.padding(top = 10.dp)) {
        // The add-card row and its divider appear only when addOns is set, so the note row never
        // gets a divider above it on its own.
        if (extras.addOns) {
            ListRow(
                title = stringResource(R.string.done_add_card_title),
                subtitle = stringResource(R.string.done_add_card_body),
                onClick = { actions.intent(SetupIntent.AddCard) },
            )
            ListDivider()
        }
        ListRow(
            title = stringResource(R.string.done_note_title),

            onClick = { actions.intent(SetupIntent.SaveRestoreNote) },
        )
    }
    // Trailing space after the last group so it does not sit against the column's end.
    Gap(16.dp)
}

/**
 * Revérifie l'accès payant lorsque l'activité de l'écran reprend ;
 * les autres activités sont ignorées.
 */
internal class FoundScreenCallbacks(
    private val context: Context,
    private val goalScope: CoroutineScope,
    private val unlocked: MutableState<Boolean>,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        // Reference identity, so only that exact activity object matches; a wrapper around it
        // never does.
        if (activity !== context) return
        // Each resume starts an independent check; whichever finishes last decides the stored
        // value.
        goalScope.launch {
            // Any thrown error, including cancellation, is stored as locked.
            val hasAccess = runCatching { ChoiceAccess.checkPaidAccess() }.getOrDefault(false)
            unlocked.value = hasAccess
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}

/** Retire l'observateur de cycle de vie quand l'effet quitte la composition. */
private class FoundScreenDisposable(
    private val app: Application,
    private val callbacks: FoundScreenCallbacks,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the application keeps holding the callbacks, their context and state after
        // the screen leaves.
        app.unregisterActivityLifecycleCallbacks(callbacks)
    }
}

/** Vérifie l'accès payant ; un échec de la vérification compte comme non débloqué. */
private suspend fun foundScreenUnlock(unlocked: MutableState<Boolean>) {
    // runCatching catches every Throwable, including cancellation, so any failure stores false.
    val hasAccess = runCatching { ChoiceAccess.checkPaidAccess() }.getOrDefault(false)
    unlocked.value = hasAccess
}
