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

/**
 * Routes every effect to the shared handler, also supplying a create-document callback that passes
 * its String input straight to the launcher.
 */
internal class ManageEffectCollector(
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val snack: SnackbarHostState,
    private val undoLabel: String,
    private val backStack: NavBackStack<NavKey>,
    private val graph: AppGraph,
    private val onExit: () -> Unit,
    private val view: View,
) : FlowCollector<ManageEffect> {
    /**
     * Effects are handled one at a time, as collection awaits each emit.
     */
    override suspend fun emit(value: ManageEffect) = appRootOnManageEffect(
        context, snack, undoLabel, backStack, graph, onExit, view, value, launchCreateDocument = { launcher.launch(it) },
    )
}
