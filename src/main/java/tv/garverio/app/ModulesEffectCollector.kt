/*
 * Turns onManageEffect into a FlowCollector of ManageEffect for the modules screen, storing the
 * context, snackbar, undo label, back stack, graph, exit callback and view that it passes along
 * with each effect.
 */
package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.flow.FlowCollector
import tv.garverio.core.flows.ManageEffect

internal class ModulesEffectCollector(
    private val context: Context,
    private val snack: SnackbarHostState,
    private val undoLabel: String,
    private val backStack: NavBackStack<NavKey>,
    private val graph: AppGraph,
    private val onExit: () -> Unit,
    private val view: View,
) : FlowCollector<ManageEffect> {
    /**
     * Forwards one effect per call with the stored arguments, and the following effect is not
     * delivered until this returns.
     */
    override suspend fun emit(value: ManageEffect) {
        onManageEffect(
            context,
            snack,
            undoLabel,
            backStack,
            graph,
            onExit,
            view,
            value,
        )
    }
}
