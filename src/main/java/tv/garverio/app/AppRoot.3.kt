package tv.garverio.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import tv.garverio.core.flows.ManageEffect
import tv.garverio.core.flows.SetupEffect

private fun go(context: Context, backStack: NavBackStack<NavKey>, graph: AppGraph, onExit: () -> Unit, route: String) {
    // The rest of the route after the prefix becomes the "tvId" extra, so "restore/42" sends "42".
    // The back stack is left untouched.
    if (route.startsWith("restore/")) {
        context.startActivity(Intent(context, RestoreActivity::class.java).putExtra("tvId", route.substringAfter("restore/")))
        return
    }
    // Anything after "home/" is ignored. Only the activity is started.
    if (route.startsWith("home/")) {
        context.startActivity(Intent(context, LibraryActivity::class.java))
        return
    }
    // applyRoute returns false when the back stack cannot take the route, and that closes the
    // flow. The current TV list being empty and the add-on rules are read fresh on every call.
    if (!applyRoute(backStack, route, graph.tvs.tvs.value.isEmpty(), graph.store.rules.addOns)) onExit()
}

private fun haptic(view: View, type: Int) { view.performHapticFeedback(type) }

private fun share(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(intent, null))
}

/**
 * Drive a pure SetupEffect against the navigation back stack and Android side effects.
 * Routes that the back stack cannot take close the flow.
 */
suspend fun onSetupEffect(
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    view: View, context: Context,
    backStack: NavBackStack<NavKey>, graph: AppGraph, onExit: () -> Unit, e: SetupEffect,
) {
    when (e) {
        is SetupEffect.Navigate -> go(context, backStack, graph, onExit, e.key)
        is SetupEffect.Share -> share(context, e.text)
        SetupEffect.HapticLight -> haptic(view, HapticFeedbackConstants.CLOCK_TICK)
        SetupEffect.HapticFirm -> haptic(view, HapticFeedbackConstants.LONG_PRESS)
        // CONFIRM exists only from API 30, so older devices fall back to VIRTUAL_KEY.
        SetupEffect.HapticDouble -> haptic(
            view, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.VIRTUAL_KEY,
        )
        SetupEffect.RequestCredential -> Unit
        is SetupEffect.Notify -> Unit
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, no request is
        // made.
        SetupEffect.RequestNotificationPermission ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

private suspend fun onManageEffect(
    context: Context,
    snack: SnackbarHostState,
    undoLabel: String,
    backStack: NavBackStack<NavKey>,
    graph: AppGraph,
    onExit: () -> Unit,
    view: View,
    e: ManageEffect,
    onDocument: (suggestedName: String) -> Unit = {},
    onUndo: (ManageEffect.Snackbar) -> Unit = {},
) {
    when (e) {
        is ManageEffect.CreateDocument -> onDocument(e.suggestedName)
        is ManageEffect.Snackbar -> {
            val (key, arg) = SnackText.of(e)
            // showSnackbar suspends until the snackbar is dismissed or its action is tapped.
            val result = snack.showSnackbar(
                message = ResourceFlowCopy.format(context, key, arg),
                actionLabel = if (e.undo) undoLabel else null,
                duration = SnackbarDuration.Short,
            )
            // onUndo runs only on an action tap. The action exists only when e.undo is set, and a
            // timeout or swipe does nothing.
            if (result == SnackbarResult.ActionPerformed) onUndo(e)
        }
        ManageEffect.HapticLight -> haptic(view, HapticFeedbackConstants.CLOCK_TICK)
        ManageEffect.HapticDouble -> haptic(view, HapticFeedbackConstants.LONG_PRESS)
        is ManageEffect.Navigate -> go(context, backStack, graph, onExit, e.key)
        is ManageEffect.Share -> share(context, e.text)
        is ManageEffect.Copy -> copyText(context, e.text, "report")
        // A missing browser must not crash the screen.
        is ManageEffect.OpenUrl -> runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(e.url)))
        }
    }
}
