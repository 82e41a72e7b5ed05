package tv.garverio.ui.design.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic color roles covering every surface, text, brand, glow, and
 * state role of the design.
 */
data class CytColors(
    // Surfaces
    val bg: Color,
    val surface1: Color,
    val surface2: Color,
    val surface3: Color,
    val rim: Color,
    val outline: Color,
    val outlineStrong: Color,
    // Text
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    // Brand / accent
    val primary: Color,
    val onPrimary: Color,
    val primaryPressed: Color,
    val accent: Color,
    val glowBrand: Color,
    val glowTv: Color,
    // State
    val success: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
    val warning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
    val danger: Color,
    val dangerFill: Color,
    val onDanger: Color,
    val dangerContainer: Color,
    val onDangerContainer: Color,
    // Misc
    val scrim: Color,
    // Glass treatment
    val glassFillTop: Color,
    val glassFillBottom: Color,
    val glassSpecular: Color,
    // Highlighted glass elements
    val highlightFillTop: Color,
    val highlightFillBottom: Color,
    val highlightSpecular: Color,
    val highlightRim: Color,
    val highlightRing: Color,
    // Glow opacities, stored as plain floating-point alphas.
    val glowCoreAlpha: Float,
    val glowMidAlpha: Float,
    val isDark: Boolean,
)
