package tv.garverio.feature.setup

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.ui.design.ChoiceAccess

/**
 * Revérifie l'accès payant lorsque l'activité de l'écran reprend ;
 * les autres activités sont ignorées.
 */
internal class FoundScreenCallbacks(
    private val context: Context,
    private val goalScope: CoroutineScope,
    private val unlocked: MutableState<Boolean>,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        // Reference identity, so only that exact activity object matches; a wrapper around it
        // never does.
        if (activity !== context) return
        // Each resume starts an independent check; whichever finishes last decides the stored
        // value.
        goalScope.launch {
            // Any thrown error, including cancellation, is stored as locked.
            val hasAccess = runCatching { ChoiceAccess.checkPaidAccess() }.getOrDefault(false)
            unlocked.value = hasAccess
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
