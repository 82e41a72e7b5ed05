package tv.garverio.app

import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import tv.garverio.core.flows.ReportKind
import tv.garverio.core.flows.StartDestination

fun startKey(d: StartDestination): Dest = when (d) {
    StartDestination.Welcome -> Dest.Setup()
    is StartDestination.ResumeRun -> Dest.Setup(d.tvId, d.planId)
    is StartDestination.ContinueSetup -> Dest.Setup(d.tvId)
    is StartDestination.Manage -> Dest.Manage(d.tvId)
}

/**
 * Applies a route to [stack], mutating it in place. Returns `false` only for a "back" with nothing
 * to go back to, and `true` otherwise; unknown routes leave the stack unchanged.
 */
fun applyRoute(
    stack: MutableList<NavKey>,
    route: String,
    noTvs: Boolean,
    /** Whether add-ons are enabled; defaults to the stored rules. */
    addOns: Boolean = Store.rules.addOns,
): Boolean {
    val parts = route.split('/')
    val id = parts.getOrNull(1)
    // split always yields at least one element, so parts[0] is safe. An empty route maps to null
    // and leaves the stack unchanged.
    val dest: Dest? = when (parts[0]) {
        "setup" -> Dest.Setup(id)
        "resume" -> id?.let { tvId ->
            parts.getOrNull(2)?.let { planId -> Dest.Setup(tvId, planId) }
        }
        "manage" -> Dest.Manage(id)
        "returning" -> {
            // Unlike "manage", this pushes on top of the existing stack without clearing it.
            stack += Dest.Manage(null)
            return true
        }

        "back" -> {
            // The root entry is never popped, so the stack never becomes empty.
            if (stack.size > 1) {
                stack.removeAt(stack.lastIndex)
            } else {
                return false
            }
            return true
        }

        "home" -> id?.let(Dest::Home)
        "modules" -> if (addOns) id?.let(Dest::Modules) else null
        "tvsettings" -> id?.let(Dest::TvSettings)
        "leftovers" -> id?.let(Dest::Leftovers)
        "switchedoff" -> id?.let(Dest::SwitchedOff)
        "appsettings" -> Dest.AppSettings
        "report" -> id?.let(ReportKind::of)?.takeUnless {
            // A TV report needs a third segment; "report/<tv kind>" alone is ignored.
            it == ReportKind.TV && parts.getOrNull(2) == null
        }?.let { kind -> Dest.Report(kind.key, parts.getOrNull(2)) }

        "restore" -> id?.let(Dest::Restore)
        else -> null
    }
    // This compares the whole route, so only a bare "home" or "welcome" resets the stack;
    // "home/<id>" pushes Dest.Home instead. "welcome" has no case above, so it only ever resets.
    if (route != "home" && route != "welcome") {
        when (dest) {
            is Dest.Manage -> {
                // Manage is a root screen, so it replaces the whole history.
                stack.clear()
                stack += dest
            }

            null -> {}
            else -> stack += dest
        }
    } else {
        // A bare "home"/"welcome" resets the stack to the app's starting screen.
        stack.clear()
        stack += if (noTvs) Dest.Setup() else Dest.Manage(null)
    }
    return true
}

/** Builds this screen's machine once per [key], holding it in a [MachineHost] ViewModel so it
 * outlives recomposition and configuration changes. */
@Composable
private inline fun <reified M : Any> rememberMachine(
    key: String,
    noinline make: (CoroutineScope) -> M,
): M {
    // The same key returns the existing ViewModel, and `make` is not called again.
    val vm: MachineHost<M> = viewModel(key = key) { MachineHost(make) }
    return vm.machine
}

/**
 * While [active], marks the activity window as secure and, on API 34+, flags the view as
 * sensitive to accessibility services; both are undone when the effect is disposed.
 */
@Composable
fun SecureWindow(active: Boolean) {
    val view = LocalView.current
    val activity = LocalActivity.current
    DisposableEffect(active) {
        if (active) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // API 34+: keep the view's content from services that aren't accessibility tools.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                view.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES)
            }
        }
        onDispose {
            // This uses the `active` captured by this effect, so disposal undoes only flags this
            // effect set. A change from true to false disposes the old effect, which clears them.
            if (active) {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    view.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_NO)
                }
            }
        }
    }
}
