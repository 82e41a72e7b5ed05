package tv.garverio.ui.design.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

/**
 * Static locals: reads outside CytTheme get these defaults, including the dark palette, and a
 * changed value recomposes the whole provided subtree.
 */
val LocalCytColors = staticCompositionLocalOf { darkCytColors }
val LocalCytType = staticCompositionLocalOf { defaultCytType }
val LocalCytShapes = staticCompositionLocalOf { CytShapes() }

/**
 * Root theme for GarveRio TV. Provide your content inside this composable.
 *
 * @param darkTheme selects [darkCytColors] (default) or [lightCytColors].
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
    val colors = if (darkTheme) darkCytColors else lightCytColors
    val type = defaultCytType
    // Shapes are built once.
    val shapes = remember { CytShapes() }
    val context = LocalContext.current
    // An explicit reducedMotion always wins; otherwise detection runs once per context and is kept
    // across recompositions.
    val reduced = reducedMotion
        ?: remember(context) { isReducedMotion(context) }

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
