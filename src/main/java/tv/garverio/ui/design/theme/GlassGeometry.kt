/*
 * Holds already-built outlines, brushes, strokes and colors for one glass card, so callers read
 * fixed values; its rim and each entry of `rings` carry their own outline, offset, stroke and
 * color.
 */
package tv.garverio.ui.design.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Pre-resolved geometry and lighting for one glass card at one size/shape.
 */
class GlassGeometry(
    val outline: Outline,
    val fill: Brush,
    val specular: Brush,
    val rimOutline: Outline,
    val rimInset: Float,
    val rimStroke: Stroke,
    val rim: Color,
    val rings: List<Ring>,
) {
    /**
     * One entry of `rings`, with its own outline, `outset` offset, stroke and color, set apart
     * from the single rim.
     */
    class Ring(
        val outline: Outline,
        val outset: Float,
        val stroke: Stroke,
        val color: Color,
    )
}
