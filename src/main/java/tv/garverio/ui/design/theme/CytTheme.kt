package tv.garverio.ui.design.theme

import androidx.compose.runtime.Composable

/**
 * Convenience accessors so composables do not repeat CompositionLocal plumbing:
 * `CytTheme.colors`, `CytTheme.type`, `CytTheme.glass`, etc.
 */
object CytTheme {
    val colors: CytColors
        @Composable get() = LocalCytColors.current
    val type: CytType
        @Composable get() = LocalCytType.current
    val shapes: CytShapes
        @Composable get() = LocalCytShapes.current
    val glass: GlassStyle
        /**
         * glass and highlight are rebuilt from LocalCytColors on every read, so they follow the
         * current colors without a CompositionLocal of their own.
         */
        @Composable get() = glassStyle(LocalCytColors.current)
    val highlight: GlassStyle
        @Composable get() = highlightStyle(LocalCytColors.current)
    val reducedMotion: Boolean
        @Composable get() = LocalReducedMotion.current
}
