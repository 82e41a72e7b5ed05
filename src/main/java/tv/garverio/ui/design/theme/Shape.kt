/*
 * Maps CytShapes onto Material 3, reusing small and large for the extra sizes.
 */
package tv.garverio.ui.design.theme

import androidx.compose.material3.Shapes

fun CytShapes.toM3(): Shapes = Shapes(
    small = small,
    extraSmall = small,
    medium = medium,
    large = large,
    extraLarge = large,
)
