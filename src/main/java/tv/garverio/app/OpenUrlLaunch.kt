/*
 * Opens a URL by wrapping it in ManageEffect.OpenUrl and running it through the same
 * onManageEffect handler the effect collectors use, without any flow.
 */
package tv.garverio.app

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.ManageEffect

internal suspend fun openUrl(
    url: String,
    context: Context,
    snack: SnackbarHostState,
    undoLabel: String,
    backStack: NavBackStack<NavKey>,
    graph: AppGraph,
    onExit: () -> Unit,
    view: View,
) {
    onManageEffect(context, snack, undoLabel, backStack, graph, onExit, view, ManageEffect.OpenUrl(url))
}
