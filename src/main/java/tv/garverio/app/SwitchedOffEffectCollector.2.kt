package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.flow.FlowCollector
import tv.garverio.core.flows.ManageEffect
import tv.garverio.core.flows.SwitchedOffMachine

/**
 * Adapts this screen's effect stream to the shared handler, so every screen reacts to each
 * ManageEffect kind the same way.
 */
internal class SwitchedOffEffectCollector(
    private val machine: SwitchedOffMachine,
    private val context: Context,
    private val snack: SnackbarHostState,
    private val undoLabel: String,
    private val backStack: NavBackStack<NavKey>,
    private val graph: AppGraph,
    private val onExit: () -> Unit,
    private val view: View,
) : FlowCollector<ManageEffect> {
    override suspend fun emit(value: ManageEffect) {
        // Any suspension inside the handler holds back later effects, so two effects are never
        // handled at once.
        context.onManageEffect(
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
