package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.flow.FlowCollector
import tv.garverio.core.flows.ManageEffect
import tv.garverio.core.flows.SwitchedOffIntent
import tv.garverio.core.flows.SwitchedOffMachine

/** Forwards the switched-off machine's effects to onManageEffect; snackbar undo goes back to the machine. */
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
    /**
     * Any suspension inside the handler holds back later effects, so two effects are never
     * handled at once.
     * Undo is sent back to this machine as SwitchedOffIntent.Undo with s.pkg. When s.pkg is null,
     * nothing is dispatched and the undo does nothing for that effect.
     */
    override suspend fun emit(value: ManageEffect) = onManageEffect(
        context, snack, undoLabel, backStack, graph, onExit, view, value,
        onUndo = { s ->
            s.pkg?.let { machine.dispatch(SwitchedOffIntent.Undo(it)) }
        },
    )
}
