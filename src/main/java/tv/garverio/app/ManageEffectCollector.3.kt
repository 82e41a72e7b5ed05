package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.flow.FlowCollector
import tv.garverio.core.flows.ManageEffect

/** FlowCollector delegating [ManageEffect]s to [onManageEffect]. */
internal class ManageEffectCollector(
    private val context: Context,
    private val snack: SnackbarHostState,
    private val undoLabel: String,
    private val backStack: NavBackStack<NavKey>,
    private val graph: AppGraph,
    private val onExit: () -> Unit,
    private val view: View,
) : FlowCollector<ManageEffect> {
    /**
     * Each effect is handled inline before emit returns, so the upstream flow waits and effects
     * are processed one at a time, in order.
     */
    override suspend fun emit(effect: ManageEffect) {
        onManageEffect(context, snack, undoLabel, backStack, graph, onExit, view, effect)
    }
}
