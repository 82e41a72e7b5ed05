package tv.garverio.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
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
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import kotlinx.coroutines.launch
import tv.garverio.core.flows.OpenWriteAction
import tv.garverio.core.flows.Reach
import tv.garverio.core.flows.ReportKind
import tv.garverio.feature.backup.RestoreScreen
import tv.garverio.feature.launcher.HomeScreen
import tv.garverio.feature.manage.DebugStepSheet
import tv.garverio.feature.manage.LeftoversScreen
import tv.garverio.feature.manage.ManageScreen
import tv.garverio.feature.manage.OpenWriteSheet
import tv.garverio.feature.manage.ReportScreen
import tv.garverio.feature.manage.SwitchedOffScreen

// Wurzel-Composable: baut den Back-Stack, die Snackbar und die Launcher für
// Berechtigung und Export, registriert je Ziel einen Entry und zeichnet
// darüber die Navigationsanzeige mit ihren Sheets.
@Composable
fun AppRoot(
    graph: AppGraph,
    start: Dest,
    onExit: () -> Unit,
) {
    // start only seeds the stack on first composition; a restored stack takes precedence.
    val backStack = rememberNavBackStack(start)

    /** Snackbar-Host für Aktions-Bestätigungen. */
    val snack = remember { SnackbarHostState() }
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Beschriftung der Rückgängig-Aktion in der Snackbar.
    val undoLabel = stringResource(tv.garverio.feature.manage.R.string.action_undo)
    // Benachrichtigungs-Berechtigung.
    val notifPermission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { /* Ergebnis wird nicht ausgewertet */ }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Navigation 3: der Back-Stack besteht aus NavKeys; je Ziel ein entry<>{}.
        val entryDecorators = listOf(
            rememberSaveableStateHolderNavEntryDecorator<NavKey>(),
            rememberViewModelStoreNavEntryDecorator<NavKey>(),
        )
        NavDisplay(
            backStack = backStack,
            onBack = {
                if (backStack.size > 1) {
                    // Only the top entry is removed. The root entry is never removed; back on the
                    // root calls onExit instead.
                    backStack.removeAt(backStack.lastIndex)
                } else {
                    // Zurück vom Wurzelziel verlässt die App.
                    onExit()
                }
            },
            entryDecorators = entryDecorators,
            entryProvider = entryProvider {
                entry<Dest.Setup> {
                    SetupEntry(graph, view, context, backStack, onExit, notifPermission)
                }
                entry<Dest.Manage> { key ->
                    val machine = rememberMachine("manage:${key.tvId}") {
                        // Manage, SwitchedOff and Leftovers need a tvId, and a null one throws
                        // here. Home, Restore and Report pass a null tvId through.
                        graph.manageMachine(requireNotNull(key.tvId), it)
                    }
                    val state by machine.state.collectAsStateWithLifecycle()
                    // The effect is keyed on the machine, so collection restarts only when a
                    // different machine instance arrives. It stops when the entry leaves
                    // composition.
                    LaunchedEffect(machine) {
                        collectEffects(machine, context, snack, undoLabel, view) { route ->
                            appRootGo(context, backStack, graph, onExit, route)
                        }
                    }
                    ManageScreen(state, machine::handle)
                }
                entry<Dest.SwitchedOff> { key ->
                    val machine = rememberMachine("off:${key.tvId}") {
                        graph.switchedOffMachine(requireNotNull(key.tvId), it)
                    }
                    val state by machine.state.collectAsStateWithLifecycle()
                    LaunchedEffect(machine) {
                        collectEffects(machine, context, snack, undoLabel, view) { route ->
                            appRootGo(context, backStack, graph, onExit, route)
                        }
                    }
                    // "back" goes through appRootGo like any other route; Manage has no onBack of
                    // its own.
                    SwitchedOffScreen(
                        state,
                        machine::handle,
                        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
                    )
                }
                entry<Dest.Leftovers> { key ->
                    val machine = rememberMachine("left:${key.tvId}") {
                        graph.leftoversMachine(requireNotNull(key.tvId), it)
                    }
                    val state by machine.state.collectAsStateWithLifecycle()
                    LaunchedEffect(machine) {
                        collectEffects(machine, context, snack, undoLabel, view) { route ->
                            appRootGo(context, backStack, graph, onExit, route)
                        }
                    }
                    LeftoversScreen(
                        state,
                        machine::handle,
                        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
                    )
                }
                entry<Dest.Home> { key ->
                    val machine = rememberMachine("home:${key.tvId}") {
                        graph.homeMachine(key.tvId, it)
                    }
                    val state by machine.state.collectAsStateWithLifecycle()
                    LaunchedEffect(machine) {
                        collectEffects(machine, context, snack, undoLabel, view) { route ->
                            appRootGo(context, backStack, graph, onExit, route)
                        }
                    }
                    HomeScreen(
                        state,
                        machine::handle,
                        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
                    )
                }
                entry<Dest.Modules> {
                    ModulesEntry(
                        graph, backStack, onExit, context, view, snack, undoLabel, scope,
                    )
                }
                entry<Dest.Restore> { key ->
                    val machine = rememberMachine("restore:${key.tvId}") {
                        graph.restoreMachine(key.tvId, it)
                    }
                    val restoreState by machine.state.collectAsStateWithLifecycle()
                    // Export-Ziel: der Nutzer legt eine ZIP-Datei an.
                    val exportLauncher = rememberLauncherForActivityResult(
                        ActivityResultContracts.CreateDocument("application/zip"),
                    ) { uri: Uri? ->
                        if (uri != null) {
                            // A null uri means the file picker was closed without choosing a file,
                            // and then nothing is exported. The export runs in the composition
                            // scope, so it is cancelled if AppRoot leaves composition.
                            scope.launch { machine.export(context, uri) }
                        }
                    }
                    LaunchedEffect(machine) {
                        // Only Restore passes onExport; the effect hands the suggested file name
                        // to the document launcher.
                        collectEffects(
                            machine, context, snack, undoLabel, view,
                            onExport = { name -> exportLauncher.launch(name) },
                        ) { route ->
                            appRootGo(context, backStack, graph, onExit, route)
                        }
                    }
                    // Follows restoreState.exporting, so SecureWindow is active only while an
                    // export is running and goes inactive again once the state clears it.
                    SecureWindow(active = restoreState.exporting)
                    RestoreScreen(
                        restoreState,
                        machine::handle,
                        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
                    )
                }
                entry<Dest.TvSettings> {
                    TvSettingsEntry(
                        graph, backStack, onExit, context, view, snack, undoLabel,
                    )
                }
                entry<Dest.Report> { key ->
                    // Unbekannte Berichtsart fällt auf PROBLEM zurück.
                    val reportKind = ReportKind.of(key.kind) ?: ReportKind.PROBLEM
                    // The key uses the raw key.kind, not the resolved reportKind. An unknown kind
                    // and "problem" therefore get separate machines, even though both run as
                    // PROBLEM.
                    val machine = rememberMachine("report:${key.kind}:${key.tvId}") {
                        graph.reportMachine(reportKind, key.tvId, it)
                    }
                    val state by machine.state.collectAsStateWithLifecycle()
                    LaunchedEffect(machine) {
                        collectEffects(machine, context, snack, undoLabel, view) { route ->
                            appRootGo(context, backStack, graph, onExit, route)
                        }
                    }
                    ReportScreen(
                        state,
                        machine::handle,
                        onBack = { appRootGo(context, backStack, graph, onExit, "back") },
                    )
                }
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
        // Actions run in graph.scope, not in the composition scope. The sheet is shown as long as
        // openWrites.current holds a value.
        write?.let { w ->
            OpenWriteSheet(
                w,
                { a: OpenWriteAction ->
                    graph.scope.launch { graph.manageDeps.openWrites.act(w, a) }
                },
                {
                    // The sheet is dismissed first and only then is the route
                    // "resume/<tvId>/<planId>" opened, so the sheet does not stay over the new
                    // target.
                    graph.manageDeps.openWrites.dismiss()
                    appRootGo(context, backStack, graph, onExit, "resume/${w.tvId.value}/${w.planId.value}")
                },
                { graph.manageDeps.openWrites.dismiss() },
                {
                    // The order is the same as for resume: first dismiss, then open the route
                    // "report/problem/<tvId>".
                    graph.manageDeps.openWrites.dismiss()
                    appRootGo(context, backStack, graph, onExit, "report/problem/${w.tvId.value}")
                },
            )
        }
        // Debug: die aktuelle Verbindungs-Etappe, solange sie nicht Idle ist;
        // Abbrechen beendet das Warten.
        val reach = graph.access.reach
            .collectAsStateWithLifecycle().value
        // Every state other than Idle shows the sheet, and cancelWaiting is the only way out of
        // it.
        if (reach !is Reach.Idle) {
            DebugStepSheet(
                reach,
                { graph.access.cancelWaiting() },
            )
        }
        // As the last child of the Box, the snackbar is drawn over NavDisplay.
        SnackbarHost(hostState = snack, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
    }
}
