package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.ManageEffect

// Hands an OpenUrl effect to the shared effect handler with its optional callbacks left at their defaults.
internal suspend fun openUrlEffect(url: String, context: Context, snack: SnackbarHostState, undoLabel: String, backStack: NavBackStack<NavKey>, graph: AppGraph, onExit: () -> Unit, view: View) = onManageEffect(
    context, snack, undoLabel, backStack, graph, onExit, view, ManageEffect.OpenUrl(url),
)
