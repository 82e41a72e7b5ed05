/*
 * Holds one theme option's id, name, description and list of swatch colours.
 */
package tv.garverio.ui.design.component

import androidx.compose.ui.graphics.Color

data class ThemeOption(
    val id: String,
    val name: String,
    val description: String,
    val swatch: List<Color>,
)
