/*
 * Suspends while collecting a SetupMachine's effects, routing each one through a single
 * SetupEffectCollector to onSetupEffect.
 */
package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.SetupMachine

internal suspend fun collectSetupEffects(
    machine: SetupMachine,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    view: View,
    context: Context,
    backStack: NavBackStack<NavKey>,
    graph: AppGraph,
    onExit: () -> Unit,
) {
    // Unlike the manage and app-settings collectors, this one takes the permission launcher first
    // and gets no snackbar or undo label.
    machine.effects.collect(SetupEffectCollector(notificationPermission, view, context, backStack, graph, onExit))
}
