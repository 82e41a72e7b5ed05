package tv.garverio.ui.design.theme

import androidx.compose.ui.graphics.Color

/** Selects which behind-glow a surface emits, if any. */
sealed interface Glow {
    data object None : Glow
    data object Brand : Glow
    data object Tv : Glow
    data object Done : Glow
    /**
     * Carries its own accent color, unlike the fixed glows above.
     */
    data class Module(val accent: Color) : Glow
}
