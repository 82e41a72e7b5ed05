/*
 * Plays haptic feedback on one view at three strengths: a clock tick, a confirm-style double
 * pulse, and a long-press pulse.
 */
package tv.garverio.ui.design.component

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Small feedback helper. Does nothing when disabled; the SDK level decides what [double_] plays. */
class CytHaptics(private val view: View, private val enabled: Boolean) {
    fun light() {
        if (enabled) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    fun double_() {
        if (!enabled) return
        // CONFIRM exists only from API 30 (R), so older devices get the virtual-key pulse instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }

    fun firm() {
        if (enabled) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
}
