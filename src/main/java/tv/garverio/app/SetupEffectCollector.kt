/*
 * Collects SetupEffect values and passes each one to onSetupEffect, along with the
 * notification-permission launcher, view, context, back stack, graph and exit callback fixed at
 * construction.
 */
package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.flow.FlowCollector
import tv.garverio.core.flows.SetupEffect

internal class SetupEffectCollector(
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val view: View,
    private val context: Context,
    private val backStack: NavBackStack<NavKey>,
    private val graph: AppGraph,
    private val onExit: () -> Unit,
) : FlowCollector<SetupEffect> {
    /**
     * Returns only when onSetupEffect does, so a suspending effect delays every later one and
     * effects are handled in emission order.
     */
    override suspend fun emit(value: SetupEffect) =
        onSetupEffect(notificationPermission, view, context, backStack, graph, onExit, value)
}
