/*
 * Hosts the app's whole screen tree: AppRoot keeps one Navigation 3 back stack of Dest keys, maps
 * each key type to an entry that builds a per-destination machine, renders its screen and collects
 * its effects. Every navigation request, whether from a machine effect, a back button or a sheet,
 * goes through appRootGo, which sends a few routes to separate activities and hands the rest to
 * applyRoute to edit the stack. The effect handlers translate machine effects into snackbars,
 * haptics, share and clipboard intents, URLs and permission requests. SecureWindow sits beside the
 * screens and blocks screenshots while sensitive content is up. Over the NavDisplay, AppRoot also
 * draws the pending-write sheet, a connection-step sheet and the snackbar host.
 */
package tv.garverio.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.core.flows.AppConfirm
import tv.garverio.core.flows.AppSettingsMachine
import tv.garverio.core.flows.DoorPhase
import tv.garverio.core.flows.ManageEffect
import tv.garverio.core.flows.OpenWriteAction
import tv.garverio.core.flows.Reach
import tv.garverio.core.flows.ReportKind
import tv.garverio.core.flows.SetupEffect
import tv.garverio.core.flows.SetupMachine
import tv.garverio.core.flows.SetupStart
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.StartDestination
import tv.garverio.core.flows.TvSettingsMachine
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId
import tv.garverio.feature.backup.RestoreScreen
import tv.garverio.feature.connect.ConnectFlow
import tv.garverio.feature.connect.isConnectState
import tv.garverio.feature.launcher.HomeScreen
import tv.garverio.feature.manage.AppSettingsScreen
import tv.garverio.feature.manage.DebugStepSheet
import tv.garverio.feature.manage.LeftoversScreen
import tv.garverio.feature.manage.ManageScreen
import tv.garverio.feature.manage.OpenWriteSheet
import tv.garverio.feature.manage.ReportScreen
import tv.garverio.feature.manage.SwitchedOffScreen
import tv.garverio.feature.manage.TvSettingsScreen
import tv.garverio.feature.modules.ModulesFlow
import tv.garverio.feature.setup.SetupFlow

/**
 * Maps the stored start decision to the first stack key; a run to resume carries both ids into
 * Setup, so SetupEntry later picks SetupStart.Resume.
 */
fun startKey(d: StartDestination): Dest = when (d) {
    StartDestination.Welcome -> Dest.Setup()
    is StartDestination.ResumeRun -> Dest.Setup(d.tvId.value, d.planId.value)
    is StartDestination.ContinueSetup -> Dest.Setup(d.tvId.value)
    is StartDestination.Manage -> Dest.Manage(d.tvId.value)
}

/**
 * Applies a route to [stack], mutating it in place. Returns `false` only for a "back" with nothing
 * to go back to, and `true` otherwise; unknown routes leave the stack unchanged.
 */
fun applyRoute(
    stack: MutableList<NavKey>,
    route: String,
    noTvs: Boolean,
    /** Whether add-ons are enabled; defaults to the stored rules. */
    addOns: Boolean = Store.rules.addOns,
): Boolean {
    // The route is split on '/', so "resume/tv1/p7" gives parts ["resume","tv1","p7"], with id =
    // "tv1" and parts[2] = "p7".
    val parts = route.split('/')
    // A missing segment becomes null rather than throwing; most branches then yield no destination
    // and leave the stack as it was.
    val id = parts.getOrNull(1)
    // A null dest means the route was unknown or incomplete. Only "returning" and "back" return
    // early; every other route falls through to the push logic below.
    val dest: Dest? = when (parts[0]) {
        "setup" -> Dest.Setup(id)
        "resume" -> id?.let { tvId ->
            parts.getOrNull(2)?.let { planId -> Dest.Setup(tvId, planId) }
        }
        "manage" -> Dest.Manage(id)
        "returning" -> {
            // Unlike "manage", this pushes an id-less Manage on top of the current stack without
            // clearing it.
            stack += Dest.Manage(null)
            return true
        }

        "back" -> {
            // The root entry is never removed. Going back from a one-entry stack returns false,
            // and appRootGo turns that into onExit.
            if (stack.size > 1) {
                stack.removeAt(stack.lastIndex)
            } else {
                return false
            }
            return true
        }

        "home" -> id?.let(Dest::Home)
        "modules" -> if (addOns) id?.let(Dest::Modules) else null
        "tvsettings" -> id?.let(Dest::TvSettings)
        "leftovers" -> id?.let(Dest::Leftovers)
        "switchedoff" -> id?.let(Dest::SwitchedOff)
        "appsettings" -> Dest.AppSettings
        "report" -> id?.let(ReportKind::of)?.takeUnless {
            // A TV report needs a TV id, so "report/tv" alone is rejected, while "report/tv/abc"
            // becomes Dest.Report(kind.key, "abc"). Other kinds may omit the id.
            it == ReportKind.TV && parts.getOrNull(2) == null
        }?.let { kind -> Dest.Report(kind.key, parts.getOrNull(2)) }

        "restore" -> id?.let(Dest::Restore)
        else -> null
    }
    // Only the exact strings "home" and "welcome" reset the stack. "home/abc" takes the normal
    // path and pushes Dest.Home("abc"); "welcome" reaches this point with dest already null.
    if (route != "home" && route != "welcome") {
        // Manage replaces the whole stack, so after "manage/abc" the stack is just [Manage("abc")]
        // and back from there exits. Other destinations are pushed on top.
        when (dest) {
            is Dest.Manage -> {
                stack.clear()
                stack += dest
            }

            // Unknown or rejected routes change nothing, yet still report true so the caller does
            // not exit.
            null -> {}
            else -> stack += dest
        }
    } else {
        // A bare "home"/"welcome" resets the stack to the app's starting screen.
        stack.clear()
        // With no TVs known, the reset lands on a fresh Setup; otherwise it lands on Manage
        // without a TV.
        stack += if (noTvs) Dest.Setup() else Dest.Manage(null)
    }
    return true
}

/** Builds this screen's machine once per [key], holding it in a [MachineHost] ViewModel so it
 * outlives recomposition and configuration changes. */
@Composable
private inline fun <reified M : Any> rememberMachine(
    key: String,
    noinline make: (CoroutineScope) -> M,
): M {
    // The ViewModel is keyed by the string, so each distinct key gets its own host and its own
    // machine. The factory runs only when no host exists yet for that key.
    val vm: MachineHost<M> = viewModel(key = key) { MachineHost(make) }
    return vm.machine
}

/**
 * While [active], marks the activity window as secure and, on API 34+, flags the view as
 * sensitive to accessibility services; both are undone when the effect is disposed.
 */
@Composable
fun SecureWindow(active: Boolean) {
    // The view and activity are captured when composed and reused in onDispose, so the flags are
    // cleared on the same window and view they were set on.
    val view = LocalView.current
    // With no activity in scope, the window flag is skipped and only the view sensitivity applies.
    val activity = LocalActivity.current
    // Keyed on active: when active goes from true to false, the old effect is disposed and undoes
    // its flags. When the composable leaves composition, the same cleanup runs.
    DisposableEffect(active) {
        if (active) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // API 34+: keep the view's content from services that aren't accessibility tools.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // setAccessibilityDataSensitive exists only from API 34, so the version check is
                // required to avoid a missing-method failure on older devices.
                view.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES)
            }
        }
        onDispose {
            // Checks the value captured when the effect started, so an effect begun with active
            // false never clears a flag that another caller may have set.
            if (active) {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    view.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_NO)
                }
            }
        }
    }
}

// Wurzel-Composable: baut den Back-Stack, die Snackbar und die Launcher für
// Berechtigung und Export, registriert je Ziel einen Entry und zeichnet
// darüber die Navigationsanzeige mit ihren Sheets.
@Composable
fun AppRoot(
    graph: AppGraph,
    start: Dest,
    onExit: () -> Unit,
) {
    // The start key is used only when the stack is first created; after that the stack is the
    // single source of what is on screen.
    val backStack = rememberNavBackStack(start)

    /** Snackbar-Host für Aktions-Bestätigungen. */
    val snack = remember { SnackbarHostState() }
    // Context and view are passed to the handlers for starting activities, reading strings and
    // playing haptics.
    val context = LocalContext.current
    val view = LocalView.current
    // This scope belongs to AppRoot's composition, so the work launched in it (exports, URL
    // opening) is cancelled if AppRoot leaves composition.
    val scope = rememberCoroutineScope()
    // Beschriftung der Rückgängig-Aktion in der Snackbar.
    val undoLabel = stringResource(tv.garverio.feature.manage.R.string.action_undo)
    // Benachrichtigungs-Berechtigung.
    val notifPermission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { /* Ergebnis wird nicht ausgewertet */ }

    // A Box so the sheets and the snackbar drawn after NavDisplay lie on top of the current
    // screen.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Navigation 3: der Back-Stack besteht aus NavKeys; je Ziel ein entry<>{}.
        val entryDecorators = listOf(
            rememberSaveableStateHolderNavEntryDecorator<NavKey>(),
            rememberViewModelStoreNavEntryDecorator<NavKey>(),
        )
        // This onBack applies the same rule as applyRoute's "back": pop while more than one entry
        // remains, else leave the app.
        NavDisplay(
            backStack = backStack,
            onBack = {
                if (backStack.size > 1) {
                    // Removing the last key disposes that entry, its saved state and its ViewModel
                    // store through the decorators above.
                    backStack.removeAt(backStack.lastIndex)
                } else {
                    // Zurück vom Wurzelziel verlässt die App.
                    onExit()
                }
            },
            entryDecorators = entryDecorators,
            entryProvider = entryProvider {
                // Setup has its own entry function because it picks its start mode from the key
                // and has its own back handling.
                entry<Dest.Setup> { key ->
                    SetupEntry(graph, view, context, backStack, onExit, notifPermission, key)
                }
                // With no TV id the key becomes "manage:null", so every id-less Manage shares one
                // machine.
                entry<Dest.Manage> { key ->
                    val machine = rememberMachine("manage:${key.tvId}") {
                        // The routes "returning" and a bare "home" push Manage without a TV; the
                        // machine then picks one itself.
                        graph.manage(it, key.tvId?.let(::TvId))
                    }
                    // Lifecycle-aware collection stops updating the screen while the app is in the
                    // background.
                    val state by machine.state.collectAsStateWithLifecycle()
                    // Keyed on the machine, so effect collection starts once per machine and is
                    // cancelled when the entry leaves the stack.
                    LaunchedEffect(machine) {
                        collectManageEffects(machine, context, snack, undoLabel, backStack, graph, onExit, view)
                    }
                    // The screen sends intents straight to the machine's dispatch; results come
                    // back only through state and effects.
                    ManageScreen(state, machine::dispatch)
                }
                // SwitchedOff, Leftovers and Home keys always carry a TV id, so the id is wrapped
                // without a null check.
                entry<Dest.SwitchedOff> { key ->
                    val machine = rememberMachine("off:${key.tvId}") {
                        // The TV id is the machine key, so two switched-off screens for the same
                        // TV share one machine.
                        graph.switchedOff(it, TvId(key.tvId))
                    }
                    val state by machine.state.collectAsStateWithLifecycle()
                    // Effects are routed through the same snackbar, navigation and haptic channels
                    // as Manage.
                    LaunchedEffect(machine) {
                        observeSwitchedOffEffects(machine, context, snack, undoLabel, backStack, graph, onExit, view)
                    }
                    // The screen's back button goes through appRootGo's "back" route, the same as
                    // the system back button.
                    SwitchedOffScreen(
                        state,
                        rememberSwitchedOffDispatch(machine),
                        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
                    )
                }
                // Leftovers follows the Manage pattern: a machine per TV, a state collection, an
                // effect collector and a back route.
                entry<Dest.Leftovers> { key ->
                    val machine = rememberMachine("left:${key.tvId}") {
                        // graph builds the leftovers machine in the ViewModel's scope, so it lives
                        // as long as this stack entry.
                        graph.leftovers(it, TvId(key.tvId))
                    }
                    val state by machine.state.collectAsStateWithLifecycle()
                    // The collector must be keyed on the machine, or a recomposition would start a
                    // second collection.
                    LaunchedEffect(machine) {
                        observeLeftoversEffects(machine, context, snack, undoLabel, backStack, graph, onExit, view)
                    }
                    // Dispatch is remembered through a helper, so the screen gets a stable
                    // callback across recompositions.
                    LeftoversScreen(
                        state,
                        rememberLeftoversDispatch(machine),
                        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
                    )
                }
                // Home is reached only through "home/<id>" routes that stay inside this stack.
                // appRootGo itself sends "home/" routes to LibraryActivity instead.
                entry<Dest.Home> { key ->
                    val machine = rememberMachine("home:${key.tvId}") {
                        // The home machine is keyed by the TV id, like the other per-TV
                        // destinations.
                        graph.homeScreen(it, TvId(key.tvId))
                    }
                    val state by machine.state.collectAsStateWithLifecycle()
                    // Home effects reach the snackbar and the navigation stack through the shared
                    // parameters.
                    LaunchedEffect(machine) {
                        observeHomeScreenEffects(machine, context, snack, undoLabel, backStack, graph, onExit, view)
                    }
                    // Back from Home pops it through appRootGo, or exits when Home is the only
                    // entry.
                    HomeScreen(
                        state,
                        rememberHomeScreenDispatch(machine),
                        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
                    )
                }
                // Modules has its own entry function because its URL opening needs the AppRoot
                // scope.
                entry<Dest.Modules> { key ->
                    ModulesEntry(
                        graph, context, backStack, onExit, view, undoLabel, scope, snack, key,
                    )
                }
                // appRootGo starts RestoreActivity for "restore/" routes, so this entry serves
                // only Restore keys placed on the stack some other way.
                entry<Dest.Restore> { key ->
                    val machine = rememberMachine("restore:${key.tvId}") {
                        graph.restorePoint(it, TvId(key.tvId))
                    }
                    // Read both for rendering and for the export flag that drives SecureWindow.
                    val restoreState by machine.state.collectAsStateWithLifecycle()
                    // Export-Ziel: der Nutzer legt eine ZIP-Datei an.
                    val exportLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.CreateDocument("application/zip"),
                    ) { uri: Uri? ->
                        if (uri != null) {
                            // Writing the ZIP is launched in the AppRoot scope. A cancelled picker
                            // returns a null Uri and writes nothing.
                            scope.launch { writeRestorePoint(machine, context, uri) }
                        }
                    }
                    // The launcher is passed into the collector because only a composable can
                    // register it, while the CreateDocument effect arrives inside the coroutine.
                    LaunchedEffect(machine) {
                        // Only Restore hands a launcher; a CreateDocument effect passes the
                        // suggested file name to the document launcher.
                        collectRestorePointEffects(machine, exportLauncher, context, snack, undoLabel, backStack, graph, onExit, view)
                    }
                    // The window stays secure while the export is in progress and is released when
                    // the flag clears or the screen leaves.
                    SecureWindow(active = restoreState.exporting)
                    // The dispatcher is remembered per machine so it keeps the same identity while
                    // the machine lives.
                    RestoreScreen(
                        restoreState,
                        remember(machine) { RestorePointDispatch(machine) },
                        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
                    )
                }
                // TV settings adds an extra action that opens a separate activity, so its setup is
                // split out.
                entry<Dest.TvSettings> { key ->
                    TvSettingsEntry(
                        graph, key, backStack, onExit, context, view, snack, undoLabel,
                    )
                }
                // Report keys carry the kind as a string, and the TV id may be null for kinds
                // other than TV.
                entry<Dest.Report> { key ->
                    // Unbekannte Berichtsart fällt auf PROBLEM zurück.
                    val reportKind = ReportKind.of(key.kind) ?: ReportKind.PROBLEM
                    // Kind and TV id together form the key, so a problem report and a TV report
                    // never share a machine.
                    val machine = rememberMachine("report:${key.kind}:${key.tvId}") {
                        // The machine receives the already resolved kind, so an unknown key string
                        // becomes a PROBLEM report.
                        graph.report(it, reportKind, key.tvId?.let(::TvId))
                    }
                    val state by machine.state.collectAsStateWithLifecycle()
                    // Report effects are collected once per machine and stop when the entry is
                    // popped.
                    LaunchedEffect(machine) {
                        CollectManageEffects(machine, context, snack, undoLabel, backStack, graph, onExit, view).run()
                    }
                    // The report screen goes back through the shared route handling, like the
                    // other screens.
                    ReportScreen(
                        state,
                        remember(machine) { ReportDispatcher(machine) },
                        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
                    )
                }
                // App settings has no key data, so one shared machine serves every visit.
                entry<Dest.AppSettings> {
                    AppSettingsEntry(
                        graph, backStack, onExit, context, view, scope, snack, undoLabel,
                    )
                }
            },
        )

        // Ein offener Schreibvorgang zeigt über allen Ansichten ein Sheet.
        val write = graph.manageDeps.openWrites.current
            .collectAsStateWithLifecycle().value
        // When no write is pending the flow holds null and no sheet is drawn. The four callbacks
        // are, in order: run an action, resume the plan, dismiss, and report a problem.
        write?.let { w ->
            OpenWriteSheet(
                w,
                { a: OpenWriteAction ->
                    graph.scope.launch { ResolveOpenWrite(graph, w, a).run() }
                },
                {
                    // Dismissing comes first so the sheet is already gone when the Setup screen is
                    // pushed, e.g. "resume/tv1/p7" pushes Dest.Setup("tv1","p7").
                    graph.manageDeps.openWrites.dismiss()
                    // The route puts both ids into Setup, so SetupEntry starts in Resume mode for
                    // that plan.
                    appRootGo(context, backStack, graph, onExit, "resume/${w.tvId.value}/${w.planId.value}")
                },
                { graph.manageDeps.openWrites.dismiss() },
                {
                    // Here too the write is dismissed before the route "report/problem/<tv>"
                    // pushes a problem report for that TV.
                    graph.manageDeps.openWrites.dismiss()
                    // The problem kind accepts a TV id, so the report opens with that TV attached.
                    appRootGo(context, backStack, graph, onExit, "report/problem/${w.tvId.value}")
                },
            )
        }
        // Debug: die aktuelle Verbindungs-Etappe, solange sie nicht Idle ist;
        // Abbrechen beendet das Warten.
        val reach = graph.access.reach
            .collectAsStateWithLifecycle().value
        // The sheet shows through every non-idle stage of reaching the TV and disappears as soon
        // as reach returns to Idle.
        if (reach !is Reach.Idle) {
            // Its cancel action calls into graph.access directly, not through any screen's
            // machine.
            DebugStepSheet(
                reach,
                { graph.access.cancelWaiting() },
            )
        }
        // Drawn last in the Box so messages appear above the screens and sheets.
        SnackbarHost(hostState = snack, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
    }
}

/**
 * Every navigation goes through here. Two prefixes leave this stack for separate activities, and
 * the rest are applied to the back stack with the current "no TVs" flag and add-on rule.
 */
internal fun appRootGo(context: Context, backStack: NavBackStack<NavKey>, graph: AppGraph, onExit: () -> Unit, route: String) {
    // "restore/abc" starts RestoreActivity with the extra tvId = "abc" and leaves the back stack
    // untouched.
    if (route.startsWith("restore/")) {
        // substringAfter keeps everything after the prefix, slashes included.
        context.startActivity(Intent(context, RestoreActivity::class.java).putExtra("tvId", route.substringAfter("restore/")))
        return
    }
    // Any "home/..." route opens LibraryActivity without passing the id. A bare "home" does not
    // match and resets the stack instead.
    if (route.startsWith("home/")) {
        // The library is started as its own activity, so this back stack is left unchanged.
        context.startActivity(Intent(context, LibraryActivity::class.java))
        return
    }
    // The TV list is read at the moment of navigation, so a route like "home" picks Setup or
    // Manage based on the current state.
    if (!applyRoute(backStack, route, graph.tvs.tvs.value.isEmpty(), graph.store.rules.addOns)) onExit()
}

/** Plays [type] unless Vibration is off in the app settings. */
private fun haptic(graph: AppGraph, view: View, type: Int) { if (graph.appPrefs.current.value.haptics) view.performHapticFeedback(type) }

/** The double effect of setup and manage: CONFIRM exists only from API 30, so older devices fall back to VIRTUAL_KEY. */
private fun hapticDouble(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY

/**
 * A null chooser title lets the system use its default.
 */
private fun share(context: Context, text: String) {
    // The text goes in EXTRA_TEXT with a plain-text type, so any app that handles text can receive
    // it.
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // Going through a chooser lets the user pick the target app each time.
    context.startActivity(Intent.createChooser(intent, null))
}

/**
 * Drive a pure SetupEffect against the navigation back stack and Android side effects.
 * Routes that the back stack cannot take close the flow.
 */
suspend fun onSetupEffect(
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    view: View, context: Context,
    backStack: NavBackStack<NavKey>, graph: AppGraph, onExit: () -> Unit, e: SetupEffect,
) {
    // The when is exhaustive over SetupEffect, so a new effect type must be handled here before
    // this compiles.
    when (e) {
        is SetupEffect.Navigate -> appRootGo(context, backStack, graph, onExit, e.key)
        is SetupEffect.Share -> share(context, e.text)
        // The three haptic strengths map to CLOCK_TICK, LONG_PRESS and the version-dependent
        // double effect, and each respects the haptics setting.
        SetupEffect.HapticLight -> haptic(graph, view, HapticFeedbackConstants.CLOCK_TICK)
        SetupEffect.HapticFirm -> haptic(graph, view, HapticFeedbackConstants.LONG_PRESS)
        SetupEffect.HapticDouble -> haptic(graph, view, hapticDouble())
        // Credential requests and notify effects are deliberately no-ops in this handler.
        SetupEffect.RequestCredential -> Unit
        is SetupEffect.Notify -> Unit
        // Below API 33 notifications need no runtime permission, so nothing is requested there.
        SetupEffect.RequestNotificationPermission ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // The launcher's result is ignored, so a denial changes nothing further.
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * onDocument and onUndo default to no-ops. A collector that passes no document callback simply
 * drops CreateDocument effects.
 */
internal suspend fun onManageEffect(
    context: Context,
    snack: SnackbarHostState,
    undoLabel: String,
    backStack: NavBackStack<NavKey>,
    graph: AppGraph,
    onExit: () -> Unit,
    view: View,
    e: ManageEffect,
    onDocument: (suggestedName: String) -> Unit = {},
    onUndo: (ManageEffect.Snackbar) -> Unit = {},
) {
    // ManageEffect is handled exhaustively. Snackbar is the only case that suspends for a long
    // time.
    when (e) {
        is ManageEffect.CreateDocument -> onDocument(e.suggestedName)
        is ManageEffect.Snackbar -> {
            // SnackText splits the effect into a resource key and an argument, which
            // ResourceFlowCopy then formats into the message.
            val (key, arg) = SnackText.of(e)
            // showSnackbar suspends until the message is dismissed or its action is tapped, so
            // this call returns only then.
            val result = snack.showSnackbar(
                message = ResourceFlowCopy.format(context, key, arg),
                actionLabel = if (e.undo) undoLabel else null,
                duration = SnackbarDuration.Short,
            )
            // Undo is reported only when an undo label was shown and the user tapped it. A timeout
            // or swipe does nothing.
            if (result == SnackbarResult.ActionPerformed) onUndo(e)
        }
        // Both haptics are filtered by the app's vibration setting.
        ManageEffect.HapticLight -> haptic(graph, view, HapticFeedbackConstants.CLOCK_TICK)
        // CONFIRM is used only on API 30 and up.
        ManageEffect.HapticDouble -> haptic(graph, view, hapticDouble())
        is ManageEffect.Navigate -> appRootGo(context, backStack, graph, onExit, e.key)
        is ManageEffect.Share -> share(context, e.text)
        is ManageEffect.Copy -> copyText(context, e.text, "report")
        // A missing browser must not crash the screen.
        is ManageEffect.OpenUrl -> runCatching {
            // A url that no app can open throws ActivityNotFoundException, which runCatching
            // swallows.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(e.url)))
        }
    }
}

// ─── screen destinations ───────────────────────────────────────────────────────
// Each machine lives in a view model keyed per destination.

@Composable
private fun SetupEntry(
    graph: AppGraph,
    view: View,
    context: Context,
    backStack: NavBackStack<NavKey>,
    onExit: () -> Unit,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    key: Dest.Setup,
) {
    // A plan id without a TV id is ignored and setup starts Fresh; only both ids together mean
    // Resume.
    val start = when {
        key.planId != null && key.tvId != null ->
            SetupStart.Resume(TvId(key.tvId), PlanId(key.planId))
        key.tvId != null -> SetupStart.Continue(TvId(key.tvId))
        else -> SetupStart.Fresh
    }
    // Both ids form the key, so resuming different plans gives separate machines, and a fresh
    // setup uses "setup:null:null".
    val m = rememberMachine<SetupMachine>("setup:${key.tvId}:${key.planId}") { sc -> graph.setup(sc, start) }
    val state by m.state.collectAsStateWithLifecycle()
    // The extras flow goes to both the connect and setup flows along with the state.
    val extras by m.extras.collectAsStateWithLifecycle()
    // Setup effects are collected once per machine, using the permission launcher owned by
    // AppRoot.
    LaunchedEffect(m) { collectSetupEffects(m, notificationPermission, view, context, backStack, graph, onExit) }
    // Back inside setup prefers the machine's own steps; otherwise pop the destination or exit.
    BackHandler(onBack = {
        if (!m.back()) {
            // Same fallback as NavDisplay's onBack, used only when the machine has no step of its
            // own to go back to.
            if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) else onExit()
        }
    })
    // The window is secured only while the door phase is ALLOW.
    SecureWindow(active = (state as? SetupState.OpenDoor)?.phase == DoorPhase.ALLOW)
    // Connection states render ConnectFlow. Its "returning" callback pushes an id-less Manage over
    // the setup entry.
    if (isConnectState(state)) {
        ConnectFlow(state = state, extras = extras, actions = m, onReturning = {
            appRootGo(context, backStack, graph, onExit, "returning")
        })
    } else {
        // Commands copied from setup use the default "commands" clipboard label.
        SetupFlow(
            state = state,
            extras = extras,
            actions = m,
            onCopyCommands = { text -> copyText(context, text) },
            onRoute = { route -> appRootGo(context, backStack, graph, onExit, route) },
        )
    }
}

/**
 * Runs the add-ons screen for one TV. State and events go through the modules machine, back goes
 * through appRootGo, and tab URLs are opened from a coroutine in the passed AppRoot scope, with
 * its snackbar and navigation.
 */
@Composable
private fun ModulesEntry(
    graph: AppGraph, context: Context, backStack: NavBackStack<NavKey>, onExit: () -> Unit,
    view: View, undoLabel: String,
    scope: CoroutineScope, snack: SnackbarHostState,
    key: Dest.Modules,
) {
    // One machine per TV, held in a ViewModel keyed by the TV id.
    val m = rememberMachine("modules:${key.tvId}") { graph.modules(it, TvId(key.tvId)) }
    // Collected with the lifecycle, like the other screens, so updates pause in the background.
    val modulesState by m.state.collectAsStateWithLifecycle()
    // Effects are collected once per machine and stop when the entry leaves the stack.
    LaunchedEffect(m) { observeModulesEffects(m, context, snack, undoLabel, backStack, graph, onExit, view) }
    // openTab is a plain callback, so the URL work is launched in the AppRoot scope rather than
    // run inline.
    ModulesFlow(
        state = modulesState,
        onEvent = rememberModulesDispatch(m),
        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
        openTab = { url ->
            scope.launch { openUrl(url, context, snack, undoLabel, backStack, graph, onExit, view) }
        },
    )
}

/**
 * Copies [text] to the system clipboard under [label].
 */
fun copyText(context: Context, text: String, label: String = "commands") {
    // getSystemService can return null, in which case the copy is silently skipped.
    val cm = context.getSystemService(android.content.ClipboardManager::class.java)
    // The label names the clip for the system; the report copy uses "report", and setup uses the
    // default.
    cm?.setPrimaryClip(android.content.ClipData.newPlainText(label, text))
}

/**
 * Shows one TV's settings, collects its effects, and adds an action that opens
 * TvRemoteSettingsActivity for the same TV.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun TvSettingsEntry(
    graph: AppGraph, key: Dest.TvSettings, backStack: NavBackStack<NavKey>, onExit: () -> Unit,
    context: Context, view: View, snack: SnackbarHostState, undoLabel: String,
) {
    // The "tv:" key prefix keeps this machine apart from the other per-TV machines that use the
    // same id.
    val m: TvSettingsMachine =
        rememberMachine("tv:${key.tvId}") { vmScope -> graph.tvSettings(vmScope, TvId(key.tvId)) }
    val state by m.state.collectAsStateWithLifecycle()
    // Effect collection is tied to this machine's lifetime in the entry.
    LaunchedEffect(m) {
        collectTvSettingsEffects(m, context, snack, undoLabel, backStack, graph, onExit, view)
    }
    // The intent dispatcher is remembered per machine so the screen receives a stable callback.
    TvSettingsScreen(
        state = state,
        onIntent = remember(m) { TvSettingsDispatch(m) },
        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
        // Opens the remote-control settings screen for this TV.
        onOpenOnTv = {
            context.startActivity(
                Intent(context, TvRemoteSettingsActivity::class.java)
                    .putExtra("tvId", key.tvId))
        },
    )
}

/**
 * Runs the app-wide settings screen: one machine keyed "appsettings", an effect collector, a
 * secure window during the reset-key confirmation, and a release-page link opened through the
 * AppRoot scope.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun AppSettingsEntry(
    graph: AppGraph,
    backStack: NavBackStack<NavKey>,
    onExit: () -> Unit,
    context: Context,
    view: View,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    undoLabel: String,
) {
    // A fixed key means every visit to app settings reuses the same machine while its ViewModel
    // lives.
    val m: AppSettingsMachine = rememberMachine("appsettings") { vmScope -> graph.appSettings(vmScope) }
    // The confirm field of this state also drives SecureWindow below.
    val state by m.state.collectAsStateWithLifecycle()
    // Effects go to the shared snackbar, navigation and haptics.
    LaunchedEffect(m) {
        collectAppSettingsEffects(m, context, snack, undoLabel, backStack, graph, onExit, view)
    }
    // Keep the window secure while the reset-key confirmation is showing.
    SecureWindow(
        active = state.confirm == AppConfirm.RESET_KEY,
    )
    // Intents go straight to the machine's dispatch; back uses the shared route.
    AppSettingsScreen(
        state = state,
        onIntent = m::dispatch,
        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
        // Nothing happens when the store has no release page.
        onOpenRelease = {
            graph.store.releasePage?.let { page ->
                // The click callback is not a coroutine, so the effect runs in the host's scope.
                scope.launch { openUrlEffect(page, context, snack, undoLabel, backStack, graph, onExit, view) }
            }
        },
    )
}
