/*
 * Renders five navigation destinations. Each one builds a machine from the app graph through
 * rememberMachine, under a string key made from the destination's ids. It collects the machine's
 * state with lifecycle awareness, starts the machine once in a LaunchedEffect keyed on it, and
 * hands the state to a flow composable. Setup also chooses its starting point from the key,
 * handles back presses and secures the window.
 */
package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.DoorPhase
import tv.garverio.core.flows.HomeScreenMachine
import tv.garverio.core.flows.LeftoversMachine
import tv.garverio.core.flows.ManageMachine
import tv.garverio.core.flows.SetupMachine
import tv.garverio.core.flows.SetupStart
import tv.garverio.core.flows.SetupState
import tv.garverio.core.flows.SwitchedOffMachine
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.TvId
import tv.garverio.feature.connect.ConnectFlow
import tv.garverio.feature.connect.isConnectState
import tv.garverio.feature.setup.SetupFlow

// ─── screen destinations ───────────────────────────────────────────────────────
// Each machine lives in a view model keyed per destination.

@Composable
private fun SetupDestination(
    graph: AppGraph,
    view: View,
    context: Context,
    backStack: NavBackStack<NavKey>,
    onExit: () -> Unit,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    key: Dest.Setup,
) {
    // Both ids resume a plan, and a tv id alone continues; any other case starts fresh. A planId
    // without a tvId also falls to Fresh, because the first branch needs both ids.
    val start = when {
        key.planId != null && key.tvId != null ->
            SetupStart.Resume(TvId(key.tvId), PlanId(key.planId))
        key.tvId != null -> SetupStart.Continue(TvId(key.tvId))
        else -> SetupStart.Fresh
    }
    // Both ids are in the key, so a different tvId or planId gets its own machine; null ids appear
    // as "null" in the key.
    val m = rememberMachine<SetupMachine>("setup:${key.tvId}:${key.planId}") { sc -> graph.setup(sc, start) }
    val state by m.state.collectAsStateWithLifecycle()
    val extras by m.extras.collectAsStateWithLifecycle()
    // Runs again only if rememberMachine hands back a different machine instance.
    LaunchedEffect(m) { m.launchAppRootEffect(notificationPermission, view, context, backStack, graph, onExit) }
    // Back inside setup prefers the machine's own steps; otherwise pop the destination or exit.
    BackHandler(onBack = {
        if (!m.back()) {
            // Pops the top entry only when another entry lies beneath it; with one entry left it
            // calls onExit instead of emptying the stack.
            if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) else onExit()
        }
    })
    // The window is secured only while the door phase is ALLOW.
    SecureWindow(active = (state as? SetupState.OpenDoor)?.phase == DoorPhase.ALLOW)
    // Connect and other setup states share one machine and one extras flow; only the rendered flow
    // differs.
    if (isConnectState(state)) {
        ConnectFlow(state = state, extras = extras, actions = m, onAddActiveCard = {
            appRootGo(context, backStack, graph, onExit, "returning")
        })
    } else {
        SetupFlow(
            state = state,
            extras = extras,
            actions = m,
            onCopy = { text -> copyText(context, text) },
            onRoute = { route -> appRootGo(context, backStack, graph, onExit, route) },
        )
    }
}

@Composable
private fun ManageDestination(graph: AppGraph, key: Dest.Manage) {
    // A null tvId becomes a null TvId, so manage can open without a tv.
    val m = rememberMachine<ManageMachine>("manage:${key.tvId}") { sc -> graph.manage(sc, key.tvId?.let(::TvId)) }
    val state by m.state.collectAsStateWithLifecycle()
    // This machine starts through load(), where the others call start().
    LaunchedEffect(m) { m.load() }
    ManageFlow(state = state, actions = m)
}

@Composable
private fun SwitchedOffDestination(graph: AppGraph, key: Dest.SwitchedOff) {
    val m = rememberMachine<SwitchedOffMachine>("switched-off:${key.tvId}") { sc -> graph.switchedOff(sc, TvId(key.tvId)) }
    val state by m.state.collectAsStateWithLifecycle()
    LaunchedEffect(m) { m.start() }
    SwitchedOffFlow(state = state, actions = m)
}

@Composable
private fun LeftoversDestination(graph: AppGraph, key: Dest.Leftovers) {
    val m = rememberMachine<LeftoversMachine>("leftovers:${key.tvId}") { sc -> graph.leftovers(sc, TvId(key.tvId)) }
    val state by m.state.collectAsStateWithLifecycle()
    LaunchedEffect(m) { m.start() }
    LeftoversFlow(state = state, actions = m)
}

@Composable
private fun HomeDestination(graph: AppGraph, key: Dest.Home) {
    val m = rememberMachine<HomeScreenMachine>("home:${key.tvId}") { sc -> graph.homeScreen(sc, TvId(key.tvId)) }
    val state by m.state.collectAsStateWithLifecycle()
    LaunchedEffect(m) { m.start() }
    // Only the state is passed, so this flow gets no actions from the machine.
    HomeScreenFlow(state = state)
}
