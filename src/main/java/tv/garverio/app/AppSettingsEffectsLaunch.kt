/*
 * Suspends while collecting an AppSettingsMachine's effects, feeding each one through an
 * AppSettingsEffectCollector to onManageEffect.
 */
package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.AppSettingsMachine

internal suspend fun collectAppSettingsEffects(
    machine: AppSettingsMachine,
    context: Context,
    snack: SnackbarHostState,
    undoLabel: String,
    backStack: NavBackStack<NavKey>,
    graph: AppGraph,
    onExit: () -> Unit,
    view: View,
) {
    // One collector instance serves every effect, and the caller stays suspended for as long as
    // the flow keeps emitting.
    machine.effects.collect(AppSettingsEffectCollector(context, snack, undoLabel, backStack, graph, onExit, view))
}
