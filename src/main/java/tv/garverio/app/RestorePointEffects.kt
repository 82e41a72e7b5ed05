package tv.garverio.app

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.RestorePointMachine

// Collects the restore-point machine's effects; document creation goes through the given launcher.
internal suspend fun collectRestorePointEffects(machine: RestorePointMachine, launcher: ManagedActivityResultLauncher<String, Uri?>, context: Context, snack: SnackbarHostState, undoLabel: String, backStack: NavBackStack<NavKey>, graph: AppGraph, onExit: () -> Unit, view: View) =
    machine.effects.collect(ManageEffectCollector(launcher, context, snack, undoLabel, backStack, graph, onExit, view))
