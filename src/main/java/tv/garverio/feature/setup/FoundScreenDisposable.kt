package tv.garverio.feature.setup

import android.app.Application
import androidx.compose.runtime.DisposableEffectResult

/** Retire l'observateur de cycle de vie quand l'effet quitte la composition. */
private class FoundScreenDisposable(
    private val app: Application,
    private val callbacks: FoundScreenCallbacks,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the application keeps holding the callbacks, their context and state after
        // the screen leaves.
        app.unregisterActivityLifecycleCallbacks(callbacks)
    }
}
