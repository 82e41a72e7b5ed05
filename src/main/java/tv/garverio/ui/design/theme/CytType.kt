package tv.garverio.ui.design.theme

import androidx.compose.ui.text.TextStyle

/**
 * The GarveRio TV type scale.
 *
 * These are the *named* roles from the design system. [CytTheme] maps them onto
 * the Material [androidx.compose.material3.Typography] slots.
 */
data class CytType(
    val display: TextStyle,
    val headline: TextStyle,
    val titleLarge: TextStyle,
    val titleMedium: TextStyle,
    val bodyLarge: TextStyle,
    val bodyMedium: TextStyle,
    val bodySmall: TextStyle,
    val labelLarge: TextStyle,
    val labelMedium: TextStyle,
    val overline: TextStyle,
    val numeral: TextStyle,
    val mono: TextStyle,
)
