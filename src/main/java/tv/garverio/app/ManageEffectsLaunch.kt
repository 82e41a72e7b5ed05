/*
 * Suspends while collecting a ManageMachine's effects, sending each one through a
 * ManageEffectCollector to onManageEffect.
 */
package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.ManageMachine

internal suspend fun collectManageEffects(
    machine: ManageMachine,
    context: Context,
    snack: SnackbarHostState,
    undoLabel: String,
    backStack: NavBackStack<NavKey>,
    graph: AppGraph,
    onExit: () -> Unit,
    view: View,
) {
    // Uses the primary constructor, so the create-document callback here stays its default no-op
    // lambda.
    machine.effects.collect(ManageEffectCollector(context, snack, undoLabel, backStack, graph, onExit, view))
}
