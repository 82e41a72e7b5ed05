package tv.garverio.app

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.flow.FlowCollector
import tv.garverio.core.flows.ManageEffect

/** Forwards the manage machine's effects to onManageEffect. */
internal class ManageEffectCollector(
    private val context: Context,
    private val snack: SnackbarHostState,
    private val undoLabel: String,
    private val backStack: NavBackStack<NavKey>,
    private val graph: AppGraph,
    private val onExit: () -> Unit,
    private val view: View,
    private val launchCreateDocument: (String) -> Unit = {},
) : FlowCollector<ManageEffect> {
    /**
     * Also supplies a create-document callback that passes its String input straight to the
     * launcher.
     */
    constructor(
        launcher: ManagedActivityResultLauncher<String, Uri?>,
        context: Context,
        snack: SnackbarHostState,
        undoLabel: String,
        backStack: NavBackStack<NavKey>,
        graph: AppGraph,
        onExit: () -> Unit,
        view: View,
    ) : this(context, snack, undoLabel, backStack, graph, onExit, view, { launcher.launch(it) })

    /**
     * Returns only once onManageEffect does, so while that call suspends, later effects from the
     * flow wait: effects are processed one at a time, in order.
     */
    override suspend fun emit(value: ManageEffect) =
        onManageEffect(context, snack, undoLabel, backStack, graph, onExit, view, value, onDocument = launchCreateDocument)
}
