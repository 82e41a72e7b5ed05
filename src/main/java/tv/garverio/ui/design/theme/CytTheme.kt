package tv.garverio.ui.design.theme

import androidx.compose.runtime.Composable
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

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
        @Composable get() = LocalCytColors.current.glassStyle()
    val highlight: GlassStyle
        @Composable get() = LocalCytColors.current.highlightStyle()
    val reducedMotion: Boolean
        @Composable get() = LocalReducedMotion.current
}

/**
 * Static locals: reads outside CytTheme get these defaults, including the dark palette, and a
 * changed value recomposes the whole provided subtree.
 */
val LocalCytColors = staticCompositionLocalOf { DarkCytColors }
val LocalCytType = staticCompositionLocalOf { DefaultCytType }
val LocalCytShapes = staticCompositionLocalOf { CytShapes() }

/**
 * Root theme for GarveRio TV. Provide your content inside this composable.
 *
 * @param darkTheme selects [DarkCytColors] (default) or [LightCytColors].
 * @param content the app content, scoped with the palette, type, shapes and
 *   material bridge.
 */
@Composable
fun CytTheme(
    darkTheme: Boolean = true,
    /** Override reduced-motion detection; when null it is detected from the context. */
    reducedMotion: Boolean? = null,
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkCytColors else LightCytColors
    val type = DefaultCytType
    // Shapes are built once.
    val shapes = remember { CytShapes() }
    val context = LocalContext.current
    // An explicit reducedMotion always wins; otherwise detection runs once per context and is kept
    // across recompositions.
    val reduced = reducedMotion
        ?: remember(context) { context.isReducedMotion() }

    CompositionLocalProvider(
        LocalCytColors provides colors,
        LocalCytType provides type,
        LocalCytShapes provides shapes,
        LocalReducedMotion provides reduced,
    ) {
        MaterialTheme(
            colorScheme = colors.toM3(),
            shapes = shapes.toM3(),
            typography = type.toM3(),
        ) {
            // Provided inside MaterialTheme so content defaults to textPrimary for text and icons.
            CompositionLocalProvider(LocalContentColor provides colors.textPrimary) {
                content()
            }
        }
    }
}
