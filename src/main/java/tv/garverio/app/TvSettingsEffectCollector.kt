/*
 * Receives each ManageEffect from a flow and passes it to the shared handler along with the screen
 * objects it captured.
 */
package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.flow.FlowCollector
import tv.garverio.core.flows.ManageEffect

internal class TvSettingsEffectCollector(
    private val context: Context,
    private val snack: SnackbarHostState,
    private val undoLabel: String,
    private val backStack: NavBackStack<NavKey>,
    private val graph: AppGraph,
    private val onExit: () -> Unit,
    private val view: View,
) : FlowCollector<ManageEffect> {
    /**
     * The flow delivers the next effect only after this call returns, so effects are handled one
     * at a time in order.
     */
    override suspend fun emit(value: ManageEffect) = onManageEffect(
        context, snack, undoLabel, backStack, graph, onExit, view, value,
    )
}
