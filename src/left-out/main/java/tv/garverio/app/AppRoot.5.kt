/*
 * Builds the screen content for the per-TV modules, restore-point and settings destinations. Each
 * composable gets a state machine keyed by the TV id, collects its state to render, and runs a
 * LaunchedEffect that turns the machine's one-shot effects into saves, snackbars, navigation or
 * intents. Restore export writes to a user-picked document on the IO dispatcher and reports the
 * outcome back to the machine.
 */
package tv.garverio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.garverio.core.flows.RestorePointMachine
import tv.garverio.core.flows.RestorePointState
import tv.garverio.core.model.TvId
import tv.garverio.feature.manage.TvSettingsScreen
import tv.garverio.feature.modules.ModulesFlow

@Composable
private fun modulesContent(
    graph: AppGraph, context: Context, backStack: NavBackStack<NavKey>, onExit: () -> Unit,
    view: View, undoLabel: String,
    scope: CoroutineScope, snack: SnackbarHostState,
    key: Dest.Modules,
) {
    // One machine per TV, held in a ViewModel keyed by the TV id.
    val m = rememberMachine("modules:${key.tvId}") { graph.modules(it, TvId(key.tvId)) }
    val modulesState by m.state.collectAsStateWithLifecycle()
    // Keyed on m, so collection restarts only when the machine instance changes, not on every
    // recomposition.
    LaunchedEffect(m) { m.effect.collect { fx ->
        when (fx) {
            is ModulesEffect.Save -> persist(
                context, graph.json, TvStorePaths.REMOTE_MODULES,
                graph.ioDispatcher, fx.modules, fx.onResult)
            is ModulesEffect.Toast -> snackbar(fx.msg, context, snack, undoLabel)
            is ModulesEffect.Exit -> go(context, backStack, graph, onExit, "back")
            // Set the target, leave the modules flow, then run the same install path as the module card.
            is ModulesEffect.InstallByReadiness -> {
                m.setTargetTv(fx.target)
                // removeLastOrNull does nothing on an empty stack instead of throwing. The target
                // is set before the modules entry is popped.
                backStack.removeLastOrNull()
                dispatchInstall(graph, context, backStack, fx.card, fx.byTurn, view)
            }
        }
    } }
    // Opening a link runs inside a coroutine launched in scope, so the click handler returns at
    // once.
    ModulesFlow(
        state = modulesState,
        onEvent = m::dispatch,
        onBack = { go(context, backStack, graph, onExit, "back") },
        openTab = { url ->
            scope.launch { openUrlFromModules(url, context, snack, undoLabel, backStack, graph, onExit, view) }
        },
    )
}

/**
 * Builds the restore-point machine for the TV named by the destination key, on the caller's scope.
 */
private fun restorePointMachine(g: AppGraph, key: Dest.Restore, sc: CoroutineScope): RestorePointMachine =
    g.restorePoint(sc, TvId(key.tvId))

/**
 * Reading through the delegate returns the current value of stateDelegate.
 */
private fun restorePointStateValue(stateDelegate: State<RestorePointState>): RestorePointState {
    val state by stateDelegate
    return state
}

/** Writes the restore point into the document the user picked; ignored when nothing was picked. */
private fun handleRestoreUri(
    scope: CoroutineScope, context: Context, m: RestorePointMachine, uri: Uri?,
) {
    if (uri == null) return
    scope.launch {
        // ok is true only when a stream was opened and export finished without throwing. A
        // provider returning null gives null != null, which is false. A thrown exception is caught
        // by runCatching and also gives false, so both cases report Failure.
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                context.contentResolver.openOutputStream(uri)?.use { out -> m.export(out) } != null
            }.getOrDefault(false)
        }
        // The result is reported after withContext returns, back on the scope's own dispatcher.
        m.reportTransferResult(if (ok) RestoreMsgKind.Success else RestoreMsgKind.Failure)
    }
}

@Composable
private fun tvSettingsContent(
    graph: AppGraph, context: Context, backStack: NavBackStack<NavKey>, onExit: () -> Unit,
    view: View, undoLabel: String, snack: SnackbarHostState, key: Dest.TvSettings,
) {
    // The "tvsettings:" prefix keeps this machine apart from the modules machine of the same TV.
    val m = rememberMachine("tvsettings:${key.tvId}") { graph.tvSettings(it, TvId(key.tvId)) }
    val state by m.state.collectAsStateWithLifecycle()
    // If operation returns null, no remote-control service is started.
    LaunchedEffect(m) { m.effect.collect { fx ->
        when (fx) {
            is TvSettingsEffect.Toast -> snackbar(fx.msg, context, snack, undoLabel)
            // Cancel the stale notification and post it again.
            is TvSettingsEffect.RenotifyRemoteControl ->
                PlanRemoteControl(fx.port, fx.scheme)
                    .operation(TvRemoteForegroundOperation.REASSERT)
                    ?.start(context)
            // Exit is matched by equality, not with is.
            TvSettingsEffect.Exit -> go(context, backStack, graph, onExit, "back")
        }
    } }
    // The remote settings activity finds its TV through the "tvId" extra.
    TvSettingsScreen(
        state = state,
        onEvent = m::dispatch,
        onBack = { go(context, backStack, graph, onExit, "back") },
        // Opens the remote-control settings screen for this TV.
        onOperateRemote = {
            context.startActivity(
                Intent(context, TvRemoteSettingsActivity::class.java)
                    .putExtra("tvId", key.tvId))
        },
    )
}
