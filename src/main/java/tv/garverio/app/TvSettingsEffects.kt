package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.TvSettingsMachine

// Collects the TV settings machine's effects with the shared handler's optional callbacks left at their defaults.
internal suspend fun collectTvSettingsEffects(machine: TvSettingsMachine, context: Context, snack: SnackbarHostState, undoLabel: String, backStack: NavBackStack<NavKey>, graph: AppGraph, onExit: () -> Unit, view: View) =
    machine.effects.collect(TvSettingsEffectCollector(context, snack, undoLabel, backStack, graph, onExit, view))
