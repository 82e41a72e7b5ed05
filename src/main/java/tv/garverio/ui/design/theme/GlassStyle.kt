package tv.garverio.ui.design.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Colors and proportions of a glass surface treatment. */
data class GlassStyle(
    val fillTop: Color,
    val fillBottom: Color,
    val specular: Color,
    val rim: Color,
    val rimWidth: Dp = 1.dp,
    val specularFraction: Float = 0.4f,
    /** Optional outer ring; null = no ring. */
    val ring: Color? = null,
)
