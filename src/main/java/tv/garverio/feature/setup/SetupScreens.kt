/*
 * Renders the setup flow for one TV. SetupFlow picks a screen for each SetupState subtype and
 * passes every screen the same extras and actions. It also turns the help and report callbacks
 * into route strings for onRoute, built from the state's tvId. The top bar shows a status chip
 * only when a TV name is known. The time helpers turn millisecond timestamps into relative or
 * absolute text, and the clock comes in through nowMs so a screen can be driven by a fixed time.
 */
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
import tv.garverio.core.planner.getSwitchOffCount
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
import tv.garverio.ui.design.component.DockEditorState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.ScrollState
import tv.garverio.ui.design.component.DockApp
import tv.garverio.ui.design.component.DockEditor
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
import tv.garverio.core.flows.NothingWhy
import tv.garverio.ui.design.component.CheckState
import tv.garverio.ui.design.component.GlassCheckMark
import tv.garverio.ui.design.component.Lead
import tv.garverio.ui.design.component.ListDivider
import tv.garverio.ui.design.component.Overline
import tv.garverio.ui.design.component.Gap
import tv.garverio.ui.design.component.TitleSize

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
            onHelpAddTv = { onRoute("report/tv/${state.tvId}") }
        )
        is SetupState.Working -> WorkingScreen(state, extras, actions, modifier)
        is SetupState.Check -> CheckScreen(state, extras, actions, modifier, nowMs)
        is SetupState.Stopped -> StoppedScreen(
            state,
            extras,
            actions,
            modifier,
            onReport = { onRoute("report/problem/${state.tvId}") }
        )
        is SetupState.Done -> DoneScreen(state, extras, actions, modifier)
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
 * A relative-time reading for the last scan and the expiry ("3 min ago").
 */
private fun relativeAgo(thenMs: Long, nowMs: Long, locale: Locale): String {
    // A zero or negative time means no time was recorded, so nothing is shown.
    if (thenMs <= 0) return ""
    // The clamp makes a time slightly in the future read as zero minutes rather than a negative
    // count. Integer division floors, so 119,999 ms gives 1 minute.
    val minutes = ((nowMs - thenMs).coerceAtLeast(0)) / 60_000
    // For example, a gap of 150,000 ms gives 2 minutes and takes the last branch with the count
    // filled in.
    return when {
        minutes < 1 -> Strings.get(S.setupCheckJustNow)
        minutes == 1L -> Strings.get(S.setupCheckMinuteAgo)
        else -> Strings.get(S.setupCheckMinutesAgo, minutes)
    }
}

/**
 * relativeAgo that goes to the actual date and time past 24 h, so a long wait
 * never reads "423 min ago". A missing time (thenMs <= 0) gives an empty string
 * rather than a 1970 date.
 */
fun relativeOrAbsolute(thenMs: Long, nowMs: Long, locale: Locale): String {
    // The missing-time case goes through relativeAgo so the empty-string rule stays in one place.
    if (thenMs <= 0) return relativeAgo(thenMs, nowMs, locale)
    // The bound is inclusive, so exactly 86,400,000 ms still reads as 1440 minutes ago, and one
    // millisecond more switches to the date.
    return if (nowMs - thenMs <= 24 * 60 * 60_000L) relativeAgo(thenMs, nowMs, locale)
    else dateTime(thenMs, locale)
}

/**
 * The pattern gives day, short month name and 24-hour time in the given locale and the default
 * time zone. A new formatter is made on each call, so no SimpleDateFormat instance is shared.
 */
fun dateTime(ms: Long, locale: Locale): String =
    SimpleDateFormat("d MMM, HH:mm", locale).format(Date(ms))

/**
 * True for the probe's own starting/restarting lines, which the screen's fixed
 * text already covers.
 */
private fun isProbeNarration(line: String): Boolean =
    line == Strings.get(S.setupProbeStarting) || line == Strings.get(S.setupProbeRestarting)

@Composable
fun ProbingScreen(state: SetupState.Probing, extras: SetupExtras, modifier: Modifier = Modifier) {
    ScreenScaffold(accent = Glow.Tv, modifier = modifier, topBar = { TopBar(extras) }) {
        Spinner()
        h.growMedium()
        Text(Strings.get(S.setupProbeTitle), style = cyt.h2, color = cyt.fg, textAlign = TextAlign.Center)
        h.grow8()
        Text(Strings.get(S.setupProbeWait), style = cyt.body, color = cyt.fgMuted, textAlign = TextAlign.Center)
        // A muted trust line under the probe narration, never louder than the text above it.
        h.grow8()
        Text(
            Strings.get(S.certTrustLine),
            style = cyt.caption,
            color = cyt.fgMuted,
            textAlign = TextAlign.Center
        )
        // The probe's progress message is optional and appears under the fixed texts.
        val line = state.message
        // Null, blank and the probe's own starting or restarting lines are skipped, so only extra
        // detail adds a line.
        if (!line.isNullOrBlank() && !isProbeNarration(line)) {
            h.growMedium()
            Text(line, style = cyt.body, color = cyt.fgMuted, textAlign = TextAlign.Center)
        }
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
    // The unlocked flag is tracked through Activity lifecycle callbacks for
    // as long as this screen stays composed.
    val context = LocalContext.current
    var unlocked by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    DisposableEffect(context) {
        val app = context.applicationContext as Application
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { unlocked = true }
            override fun onActivityPaused(activity: Activity) { unlocked = false }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
        app.registerActivityLifecycleCallbacks(callbacks)
        // Marks the screen unlocked as soon as the effect starts, without
        // waiting for the first resume callback.
        scope.launch {
            while (isActive) {
                unlocked = true
                awaitCancellation()
            }
        }
        onDispose { app.unregisterActivityLifecycleCallbacks(callbacks) }
    }
    val privacyAvailable = state.plan.summary.groups
        .flatMap { it.rows }
        .any { !it.protected && it.pkg in FreePrivacyPolicy.packages }
    ScreenScaffold(
        glow = Glow.Tv,
        modifier = modifier,
        topBar = {
            TopBar(
                extras = extras,
                onBack = { actions.back() },
            )
        },
    ) {
        Text(
            text = if (state.undetected) "No TV detected yet — preparing a guided setup"
            else if (state.plan.summary.total == 0) "Nothing in your TV matches your spring-cleaning rules right now"
            else "Your choices",
            style = AppTypography.bodyMd,
            color = AppColors.inkSecondary,
        )
        GroupsSummary(
            summary = state.plan.summary,
            selected = state.selected,
            apps = extras.apps,
            preset = extras.preset,
        )
        ActionTray(
            state = state,
            preset = extras.preset,
            singleContributor = extras.singleContributor,
            actions = actions,
            plusChoice = plusChoice,
            extras = extras,
        )
        InfoCard(
            text = "You'll press Approve on your TV screen for every single app.",
        )
        if (privacyAvailable) {
            SurfacedCard(
                message = if (unlocked) {
                    "Out of sight, out of mind? Your plan includes apps that quietly gather information they be sharing."
                } else {
                    "Out of sight, out of mind? Turn up the privacy level to free up even more privacy risks (or otherwise have an important excuse to stay in the app settings)."
                },
                // An unlocked user has nothing premium left to do here, so
                // the card shows no action.
                cta = if (unlocked) null else "Upgrade ${PremiumGate.PRODUCT_LABEL}",
                onCta = { actions.intent(SetupIntent.OpenUpgradeSheet) },
            )
        }
        InfoCard(
            text = "Pressing Approve only confirms an action the system runs moments later - never an immediate, irreversible delete.",
        )
        var surfaceExpanded by remember { mutableStateOf(false) }
        SurfaceSection(
            surfaceReadable = state.plan.surfaceOutcome is SurfaceOutcome.Readable,
            expanded = surfaceExpanded,
            onToggle = { surfaceExpanded = !surfaceExpanded },
            state = state,
            extras = extras,
            actions = actions,
            onHelpAddTv = onHelpAddTv,
        )
    }
    when (state.sheet) {
        Sheet.Customise,
        Sheet.SignIn,
        -> CustomiseSheet(
            state = state,
            extras = extras,
            actions = actions,
            onCopyCommands = onCopyCommands,
        )
        Sheet.Dock -> DockSheet(
            current = extras.dock,
            apps = extras.apps,
            columns = extras.dockColumns,
            onDone = { order ->
                actions.intent(SetupIntent.SetDock(order))
                actions.intent(SetupIntent.Open(sheet = null))
            },
            onDismiss = { actions.intent(SetupIntent.Open(sheet = null)) },
        )
        Sheet.Upgrade -> CytBottomSheet({ actions.intent(SetupIntent.Open(sheet = null)) }) {
            UpgradeSheetContent(
                extras = extras,
                actions = actions,
            )
        }
        null -> Unit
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
) {
    // The context is read during composition because the onClick lambdas below are not composable
    // and cannot read LocalContext themselves.
    val context: Context = LocalContext.current
    // Held in remembered state, so its value survives recomposition; it starts false, and while
    // false the goal rows below get no border, no tag and the theme's primary text color.
    val unlocked by remember { mutableStateOf(false) }
    ScreenScaffold {
        ScreenTitle(stringResource(R.string.cyt_ai_goal_title), modifier = Modifier.padding(top = 12.dp))
        Body(stringResource(R.string.cyt_ai_goal_intro), modifier = Modifier.padding(start = 4.dp, top = 10.dp, bottom = 20.dp))
        ListGroup {
            ListRow(
                title = stringResource(R.string.cyt_ai_goal_privacy),
                description = stringResource(if (privacyAvailable) R.string.cyt_ai_goal_privacy_body else R.string.cyt_ai_goal_privacy_empty),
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
                description = stringResource(R.string.cyt_ai_goal_cleanup_body),
                tag = if (unlocked) stringResource(R.string.cyt_ai_goal_unlocked) else null,
                accent = if (unlocked) Color(0xFF72E7BF) else CytTheme.colors.textPrimary,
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
                description = stringResource(R.string.cyt_ai_goal_home_body),
                tag = if (unlocked) stringResource(R.string.cyt_ai_goal_unlocked) else null,
                accent = if (unlocked) Color(0xFF72E7BF) else CytTheme.colors.textPrimary,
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
                        .putExtra("tvId", state.tvId)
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
        CytBottomSheet(onDismissRequest = onDismissSheet) {
            ThemeContent(extras, actions)
        }
    }
}

/*
 * Shows the customise sheet for a found setup state at 94% of screen height, plus an optional
 * second "why" sheet. Undo-snackbar and plus-choice state, and the why flag, are remembered here
 * and passed into the sheet content, which can set the flag.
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
    // Whether the secondary "why" sheet is shown on top of the customise sheet
    val why = remember { mutableStateOf(false) }

    // Dismissing sends SetupIntent.Open(null) through actions instead of hiding anything here, so
    // the caller controls whether this sheet stays composed.
    CytBottomSheet(
        onDismissRequest = { actions.intent(SetupIntent.Open(null)) }, modifier = Modifier.fillMaxHeight(0.94f),
    ) {
        customiseSheetContent(extras, state, plusChoice, actions, undo, onCopyCommands, why, this)
    }
    // Dismissing this sheet only clears the local flag, so the customise sheet stays open
    // underneath.
    if (why.value) {
        CytBottomSheet(onDismissRequest = { why.value = false }) {
            customiseWhyContent(state, this)
        }
    }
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

    CytBottomSheet(onDismiss = onDismiss) {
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
                    onShowWhy = { whyOpen = true },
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
            busy = extras.starting,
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
 * through the plus-choice guard before rowToggleAction runs.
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
    val off = summary.getSwitchOffCount()
    val custom = state.level == Level.CUSTOM
    val keptText = stringResource(R.string.customise_snackbar_kept)
    val offText = stringResource(R.string.customise_snackbar_off)
    val locale = LocalConfiguration.current.locales[0]

    // The off count's own text is passed as the emphasis, so with 40 total and 7 off, the "7"
    // inside the message is the highlighted part.
    SheetHeader(
        title = stringResource(R.string.customise_title),
        caption = rememberEmphasis(
            msg(R.string.customise_live, "total" to total, "off" to off),
            off.toString(),
        ),
        subLine = stringResource(R.string.customise_nothing_deleted),
    )
    Banner(
        text = stringResource(R.string.cyt_ai_tier_help),
        tone = BannerTone.INFO,
        modifier = Modifier.padding(top = 12.dp),
    )

    // Kept rows from all groups are gathered in group order, and only into the protected section.
    val protectedRows = summary.groups.flatMap { g -> g.rows.filter { it.kept() } }
    // A group whose rows are all kept ends up empty and is removed, so it gets neither a section
    // nor a card.
    val groups = summary.groups
        .map { g -> g.copy(rows = g.rows.filterNot { it.kept() }) }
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
                        val enabling = !row.off && ChoiceAccess.requiresPlus(row.pkg)
                        plusChoice(enabling) {
                            rowToggleAction(actions, row, keptText, offText, locale, undo, plusChoice)
                        }
                    }
                }
                GroupSection(g = g, custom = custom, onCollapse = onCollapse, onToggle = onToggle)
            } else {
                // Each group in the collapsed run becomes its own entry, keyed by its group id.
                val collapsed = seg.map { grp ->
                    DiffGroup(
                        key = grp.id,
                        label = PackageCopy.text(LocalContext.current, grp.title),
                        items = grp.rows.map { it.toItem() },
                    )
                }
                CollapsedGroupsCard(
                    groups = collapsed,
                    onExpand = { g2 ->
                        openIds = openIds + g2.key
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
            rows = protectedRows.map { it.toItem() },
            onWhy = onWhy,
            modifier = Modifier.padding(top = 16.dp),
            custom = custom,
        )
    }
}

/*
 * Compose pieces for the setup flow that turn planner group and row summaries into on-screen
 * content. Each row becomes a diff item with package copy and a Plus suffix, and each group
 * becomes a collapsible section. Row toggles send keep intents through SetupActions. A why sheet
 * lists the rows that stay protected, and the dock sheet holds editor state keyed to the current
 * choices and column count.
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
    actions.intent(SetupIntent.Keep(row.pkg, row.off, null))
    val template = if (row.off) keptText else offText
    // The template is formatted with the named argument "name" set to the row's friendly name,
    // using the given locale.
    val message = MessageFormat(template, locale)
        .format(mapOf("name" to row.friendlyName))
    undo.show(message) {
        // The undo callback reuses the same pre-toggle row and re-sends Keep with the opposite
        // flag. It is routed through plusChoice, and the Plus flag is true only when row.off was
        // true and the package needs Plus.
        plusChoice(row.off && ChoiceAccess.requiresPlus(row.pkg)) {
            actions.intent(SetupIntent.Keep(row.pkg, !row.off, null))
        }
    }
}

@Composable
private fun RowSummary.toItem(): DiffItem {
    val context = LocalContext.current
    val copy = PackageCopy.of(context, pkg)
    // Protected rows never get the suffix, even when their package would need Plus.
    val paid = if (!protected && ChoiceAccess.requiresPlus(pkg)) " · Plus" else ""
    val supporting = buildString {
        append(copy.description)
        append('\n')
        append(copy.effect)
    }
    // The package name serves as both the key and the badge. GroupSection matches toggles back to
    // rows by this key.
    return DiffItem(
        key = pkg,
        title = copy.title + paid,
        supporting = supporting,
        badge = pkg,
        enabled = off,
        kept = protected && off,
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
            tint = g.id,
            label = PackageCopy.text(LocalContext.current, g.title),
            items = g.rows.map { it.toItem() },
        ),
        onToggle = { item ->
            g.rows.firstOrNull { it.pkg == item.key && !it.protected }?.let(onToggle)
        },
        modifier = Modifier.padding(top = 16.dp),
        showAll = custom,
        totalInGroup = g.rows.size,
        onShowAll = onCollapse,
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

@Composable
fun DockSheet(
    current: List<AppChoice>,
    apps: List<AppChoice>,
    columns: Int,
    onDone: (List<PackageName>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The editor state is rebuilt whenever current or columns change, which drops any edits made
    // before that.
    val state = remember(current, columns) { DockEditorState(current.map { it.toDockApp() }, columns) }
    val scroll = rememberScrollState()
    val undo = rememberUndoSnackbarState()
    CytBottomSheet(onDismiss = onDismiss) {

    }
}

/*
 * Builds the dock-editor step of setup: a private sheet body wraps DockContent in a scrolling
 * column and overlays the undo snackbar, while DockContent stacks a header, the editor and a Done
 * button. DockContent only calls a no-argument onDone, and the sheet body supplies one that turns
 * the editor's app keys into package names. The sheet's ScrollState and undo state are handed down
 * to DockEditor.
 */
// Body of the dock-editor bottom sheet: a scrolling column with the editor,
// and the undo snackbar overlaid at the bottom edge of the sheet.
@Composable
private fun ColumnScope.dockSheetContent(
    scroll: ScrollState,
    undo: UndoSnackbarState,
    state: DockEditorState,
    apps: List<AppChoice>,
    onDone: (List<PackageName>) -> Unit,
) {
    // The Box lets the snackbar sit over the column, outside the scrolling content, so scrolling
    // the editor does not move it away from the bottom edge.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.verticalScroll(scroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reports the current dock order as package names.
            val onDoneWithKeys =
                remember(onDone, state) {
                    { onDone(state.apps.map { PackageName(it.key) }) }
                }
            // The wrapped callback reads state.apps only when invoked, so Done reports the order
            // at click time; keys "a", "b" become PackageName("a"), PackageName("b").
            DockContent(state, apps, onDoneWithKeys, scroll, undo)
        }
        UndoSnackbarHost(undo, Modifier.align(Alignment.BottomCenter))
    }
}

// Dock editor section: header with the column count, the editor over the
// mapped apps, then the Done button.
@Composable
fun DockContent(
    state: DockEditorState,
    apps: List<AppChoice>,
    onDone: () -> Unit,
    scroll: ScrollState? = null,
    undo: UndoSnackbarState? = null,
) {
    // The body message gets state.columns as its count argument.
    SheetHeader(
        stringResource(R.string.dock_title),
        null,
        null,
        msg(R.string.dock_body, "count" to state.columns),
    )
    // Keyed on apps, so tiles are rebuilt only when the app list changes, not on every
    // recomposition.
    val tiles = remember(apps) { apps.map { it.toDockApp() } }
    DockEditor(
        state = state,
        apps = tiles,
        sheetScroll = scroll,
        undo = undo,
    )
    PrimaryButton(
        text = stringResource(R.string.action_done),
        onClick = onDone,
        modifier = Modifier.padding(top = 20.dp),
    )
}

/**
 * Copies the raw package string and display name into the DockApp form that DockEditor takes.
 */
fun AppChoice.toDockApp(): DockApp = DockApp(pkg.value, name)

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
        caption = stringResource(R.string.working_thumbnail_caption),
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
 * one of three layouts: idle or finished, requested, or waiting. SetupExtras adds the slow-restart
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
          // Idle and finished share one row, but only the idle case (null) gets the restart
          // button, so a finished restart offers no action.
          null, is RestartState.Finished -> ListRow(
                label = title,
                desc = note,
                info = if (restart == null) {
                  {
                    SmallGlassButton(
                          stringResource(R.string.restart_button),
                          remember(actions) { { actions.intent(SetupIntent.Restart) } },
                     )
                  }
                } else null,
         )
          
          is RestartState.Requested -> {
            ListRow(label = title, desc = stringResource(R.string.restart_intro), info = { CircularProgressIndicator() })
            // The slow hint appears under the spinner only while extras.restartSlow is true.
            if (extras.restartSlow) Body(stringResource(R.string.restart_slow), Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp))
          }
          
          is RestartState.Waiting -> {
            ListRow(label = title)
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
        state = stringResource(R.string.probing_line),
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
                palette = themeSwatch("default"),
            ),
        ) +
            extras.themes.filter { it.id != "default" }.map { theme ->
                ThemeOption(
                    id = theme.id,
                    name = theme.name,
                    // Use the localized description when one exists for this theme.
                    description = themeDescription(theme.id) ?: theme.description,
                    palette = themeSwatch(theme.id),
                )
            }
    // When there is no draft, or the draft has no theme id, the current id falls back to
    // "default". The onSelect lambda is remembered per actions instance so it stays the same
    // object across recompositions.
    ThemePicker(
        themes = options,
        currentId = extras.draft?.themeId ?: "default",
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
        themeId = Glow.Tv,
        actions = {
            ActionColumn {
                // During rollback the button shows the stopping label and is disabled. It is drawn
                // subdued unless highlightStop is set.
                TertiaryButton(
                    text = stringResource(
                        if (extras.rollingBack) R.string.working_stopping else R.string.working_stop,
                    ),
                    onClick = remember(asking) { { asking.value = true } },
                    enabled = !extras.rollingBack,
                    subdued = !extras.highlightStop,
                )
            }
        },
        modifier = modifier,
        topBar = { TopBar(extras) },
    ) {
        val pack = extras.current
        // The branches are checked in order, so a finished run with a pack wins over everything
        // else. A check failure is shown only while there are no items; with items, Playground is
        // shown instead.
        when {
            !run.active && pack != null -> FinishedFor(pack)
            state.visit.checkFailure != null && run.items.isEmpty() -> FailureView(state.visit.checkFailure)
            run.items.isEmpty() -> WarmingUp()
            else -> Playground(run = run, pack = pack, compact = false)
        }
    }
    // A null spec hides the sheet, so it also closes once rollback starts, even if asking is still
    // true. Confirming sends CancelRequested and then clears asking.
    ConfirmSheetFor(
        spec = Confirmations.stopAndUndo.takeIf { asking.value && !extras.rollingBack },
        onConfirm = { actions.intent(SetupIntent.CancelRequested); asking.value = false },
        onDismiss = { asking.value = false },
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
        screenshot = shot,
        thumbnailCd = msg(R.string.check_thumbnail_cd, "count" to inDock.size),
        thumbnailNote = "$dock ${stringResource(R.string.check_thumbnail_note)}",
        pressHome = stringResource(R.string.check_press_home),
        homeChecked = stringResource(R.string.check_live_ok),
        verified = run.homeCheck == true,
        secondsLeft = remaining,
        secondsTotal = total,
        countdownText = stringResource(R.string.check_countdown_text),
        yesText = stringResource(R.string.check_yes),
        noText = stringResource(R.string.check_no),
        onYes = remember(actions) { { actions.intent(SetupIntent.YesISeeIt) } },
        onNo = remember(actions) { { actions.intent(SetupIntent.NoPutItBack) } },
        noThumbnailNote = "$dock ${stringResource(R.string.check_no_thumbnail_note)}",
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
            )
        },
    )

    if (detailsShown) {
        CytBottomSheet(
            onDismissRequest = { detailsShown = false },
            content = { stoppedSheetContent(extras) },
        )
    }

    // Reading the delegated state into a local gives one fixed value for both the lookup and the
    // remembered onConfirm.
    val pending = asking
    ConfirmSheetFor(
        confirm = pending?.let { Confirmations.forStopAction(card.case, it) },
        onConfirm = remember(pending, actions) { { confirmPendingStop(pending, askingStopAction = { asking = it }, actions) } },
        onDismiss = remember { { asking = null } },
    )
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
// This file shows part of the setup screens: the body of the done screen, which lays out
// the hero mark, the title and lead, the restore summary, the receipt lists, the restore
// options and the stop card. Members used here but declared in other parts:
//   fun dateTime(ms: Long, locale: Locale): String
//   private fun doneScreenReceiptName(receiptContext: Context, summary: DoneSummary, pkg: String): String
//   private fun RestartCard(state: SetupState.Done, extras: SetupExtras, actions: SetupActions)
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
            checkState = if (finishing == Finishing.SWITCHING) CheckState.PENDING else CheckState.DONE,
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
                    primary = doneScreenReceiptName(receiptContext, summary, pkg),
                    supplier = msg(R.string.done_receipt_purpose, "description" to copy.description) +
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
                    primary = doneScreenReceiptName(receiptContext, summary, pkg),
                    supplier = PackageCopy.of(receiptContext, pkg).description,
                )
                if (index < summary.notConfirmedPackages.lastIndex) ListDivider()
            }
        }
    }
    // Always shown, whatever the summary holds; tapping sends OpenRestore.
    ListGroup(modifier = Modifier.padding(top = 18.dp), tone = GroupTone.RAISED) {
        ListRow(
            primary = stringResource(R.string.done_restore_options),
            supplier = stringResource(R.string.done_restore_options_body),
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
            primary = stopCard.primary,
            secondary = stopCard.secondary,
            onPrimary = { actions.intent(SetupIntent.StopAction(StopAction.PRIMARY)) },
            onSecondary = { actions.intent(SetupIntent.StopAction(StopAction.SECONDARY)) },
            acts = primaryActs(stopCard.case),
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
                primary = stringResource(R.string.done_add_card_title),
                supplier = stringResource(R.string.done_add_card_body),
                onClick = { actions.intent(SetupIntent.AddCard) },
            )
            ListDivider()
        }
        ListRow(
            primary = stringResource(R.string.done_note_title),
            onClick = { actions.intent(SetupIntent.SaveRestoreNote) },
        )
    }
    // Trailing space after the last group so it does not sit against the column's end.
    Gap(16.dp)
}
