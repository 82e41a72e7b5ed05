/*
 * Streams the report machine's effects into a ManageEffectCollector, which receives the stored
 * context, snackbar host, undo label, back stack, graph, exit callback and view.
 */
package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.ReportMachine

/** Thin runner delegating to [ManageEffectCollector]. */
internal class CollectManageEffects(
    private val machine: ReportMachine,
    private val context: Context,
    private val snack: SnackbarHostState,
    private val undoLabel: String,
    private val backStack: NavBackStack<NavKey>,
    private val graph: AppGraph,
    private val onExit: () -> Unit,
    private val view: View,
) {
    /**
     * Each call builds a fresh collector, and it returns only once collecting the effects ends.
     */
    suspend fun run() {
        machine.effects.collect(
            ManageEffectCollector(
                context, snack, undoLabel, backStack, graph, onExit, view,
            ),
        )
    }
}
