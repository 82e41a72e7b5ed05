/*
 * Single source for shared animation parameters: two cubic-bezier easings, spring specs for
 * highlight and press motion, and constants for durations in milliseconds, distances in dp, counts
 * and alpha fractions. Screens read the values directly, and the object holds no mutable state.
 */
package tv.garverio.ui.design.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

/**
 * The named motion constants, single-sourced: springs, easings and durations
 * shared by the screens.
 */
object CytMotion {
    // Bespoke cubic-bezier easings.
    val emphasizedDecelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f) // arrivals/enter
    /**
     * The control points keep progress low until late in the curve, so motion speeds up toward its
     * end.
     */
    val emphasizedAccelerate = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f) // departures/exit

    // Highlight springs (dampingRatio 0.58, stiffness 260), for positions and scalars.
    val highlight: SpringSpec<Offset> =
        spring(
            dampingRatio = 0.58f,
            stiffness = 260f,
        )
    /**
     * Same damping and stiffness as highlight but typed for Float, so scalars move in step with
     * positions; change both together.
     */
    val highlightFloat: SpringSpec<Float> =
        spring(
            dampingRatio = 0.58f,
            stiffness = 260f,
        )

    // Press feedback spring (dampingRatio 0.6, stiffness 800).
    val press: SpringSpec<Float> =
        spring(
            dampingRatio = 0.6f,
            stiffness = 800f,
        )

    // Expressive moves.
    const val PRESS_MS = 90
    /**
     * Scale factor, not a duration: 0.97 shrinks a 56dp button to about 54.3dp.
     */
    const val PRESS_SCALE = 0.97f
    const val STEP_ENTER_MS = 320
    const val STEP_EXIT_MS = 180
    const val STEP_SLIDE_DP = 24
    const val LIST_STAGGER_MS = 24
    const val LIST_STAGGER_ROWS = 8
    const val LIST_FADE_MS = 160
    const val WAITING_PULSE_MS = 1200
    const val WAITING_PULSE_CYCLES = 3
    const val COUNT_UP_MIN_MS = 700
    const val COUNTDOWN_SETTLE_MS = 300
    /**
     * An alpha fraction between 0 and 1, unlike the millisecond values around it.
     */
    const val GLOW_DIP_ALPHA = 0.35f
    const val GLOW_DIP_MS = 200
    const val GLOW_RISE_MS = 500
    const val MORPH_MS = 400
    const val NARRATION_CHECK_MS = 300
    const val NARRATION_MS = 220
    const val REDUCED_FADE_MS = 150
    const val RESTART_BREATH_MS = 4000
    const val SNACKBAR_IN_MS = 200
    const val SNACKBAR_OUT_MS = 150
    const val THUMBNAIL_CROSSFADE_MS = 150
    const val TITLE_IN_MS = 200
    const val TITLE_OUT_MS = 120
    const val TITLE_SLIDE_DP = 12
    const val WELCOME_MS = 3000
}
