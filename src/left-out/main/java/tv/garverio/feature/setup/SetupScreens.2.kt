/*
 * FoundScreen shows the plan state as a headline, a grouped summary, an action tray, info cards,
 * an optional privacy card and the surface section. After that it shows at most one bottom sheet,
 * picked by state.sheet. User actions go back through SetupActions, mostly as SetupIntent values.
 * The screen keeps only two pieces of local UI state: an unlocked flag and the surface section's
 * expanded flag. The unlocked flag is driven by application-wide activity lifecycle callbacks that
 * stay registered while the screen is composed, and it sets the privacy card's wording and whether
 * the card has an upgrade button.
 */
package tv.garverio.feature.setup

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.garverio.core.flows.FreePrivacyPolicy
import tv.garverio.core.flows.SetupActions
import tv.garverio.core.flows.SetupExtras
import tv.garverio.core.flows.SetupIntent
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.Sheet
import tv.garverio.ui.design.component.CytBottomSheet
import tv.garverio.ui.design.component.ScreenScaffold
import tv.garverio.ui.design.component.rememberPlusChoiceGuard
import tv.garverio.ui.design.theme.Glow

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
    // The guard is remembered with the composition and is passed only to ActionTray.
    val plusChoice = rememberPlusChoiceGuard()
    // The unlocked flag is tracked through Activity lifecycle callbacks for
    // as long as this screen stays composed.
    val context = LocalContext.current
    // Plain remember is used, so the flag starts false on each fresh composition and is not kept
    // across configuration changes.
    var unlocked by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The effect is keyed on context, so a new context disposes the old registration before a new
    // set of callbacks is registered.
    DisposableEffect(context) {
        val app = context.applicationContext as Application
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            // These callbacks fire for every activity in the application, not just the host, so
            // any activity resuming sets the flag true and any pausing sets it false.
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
            // The body runs once, because awaitCancellation suspends until the remembered scope is
            // cancelled when the screen leaves composition, and that cancellation ends the loop.
            while (isActive) {
                unlocked = true
                awaitCancellation()
            }
        }
        // Unregistering here stops the callbacks from writing to the state of a screen that is no
        // longer composed.
        onDispose { app.unregisterActivityLifecycleCallbacks(callbacks) }
    }
    // This is true when any row in any group is unprotected and its pkg is in
    // FreePrivacyPolicy.packages. For example, one such row in a single group is enough, but a
    // protected row never counts even if its pkg is listed.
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
        // The undetected check comes first, so a state with undetected true and a total of 0 still
        // shows the no-TV text.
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
        // The card is left out entirely when no row qualifies, whatever the unlocked flag holds.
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
        // The section starts collapsed, and toggling only flips this local flag without sending
        // any intent.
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
    // Customise and SignIn share one sheet, and a null sheet shows nothing.
    when (state.sheet) {
        Sheet.Customise,
        Sheet.SignIn,
        -> CustomiseSheet(
            state = state,
            extras = extras,
            actions = actions,
            onCopyCommands = onCopyCommands,
        )
        // Done sends SetDock with the new order and then closes the sheet, in that order. Dismiss
        // only closes it and leaves the dock order as it was.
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
        // Dismissing the upgrade sheet clears it by sending Open with a null sheet.
        Sheet.Upgrade -> CytBottomSheet({ actions.intent(SetupIntent.Open(sheet = null)) }) {
            UpgradeSheetContent(
                extras = extras,
                actions = actions,
            )
        }
        null -> Unit
    }
}
