/*
 * Collects HomeScreenMachine's effects and hands each one to a HomeScreenEffectCollector built
 * from the given UI dependencies.
 */
package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.HomeScreenMachine

suspend fun observeHomeScreenEffects(
    machine: HomeScreenMachine,
    context: Context,
    snack: SnackbarHostState,
    undoLabel: String,
    backStack: NavBackStack<NavKey>,
    graph: AppGraph,
    onExit: () -> Unit,
    view: View,
) {
    // A single collector serves the whole collection, and this call suspends until the flow
    // completes or the calling coroutine is cancelled.
    machine.effects.collect(
        HomeScreenEffectCollector(context, snack, undoLabel, backStack, graph, onExit, view),
    )
}
