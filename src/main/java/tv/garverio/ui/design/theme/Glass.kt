package tv.garverio.ui.design.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// ---------------------------------------------------------------------------
// Glass — glassmorphism surfaces & glow.
//
//   • Brush + Outline + Stroke geometry is resolved once per size/shape via
//     drawWithCache; the draw pass only paints the cached outlines.
//   • The ambient-glow layer is a single Brush.radialGradient rect whose
//     opacity is the only animated property.
// ---------------------------------------------------------------------------

/** The default standing-card material for the active theme. */
fun CytColors.glassStyle() = GlassStyle(glassFillTop, glassFillBottom, glassSpecular, rim)

/** The accent-rimmed emphasised material, with a soft accent halo. */
fun CytColors.highlightStyle(): GlassStyle = GlassStyle(
    fillTop = highlightFillTop,
    fillBottom = highlightFillBottom,
    specular = highlightSpecular,
    rim = highlightRim,
    rimWidth = 1.5.dp,
    specularFraction = 0.45f,
    ring = highlightRing,
)

// Alpha for the three layered rings of the emphasised halo (innermost first).
// Ring k (1-based) is a 2 dp-thick band outside the shape:
//   r1 = [0 .. 2 dp]
//   r2 = [2 .. 4 dp]
//   r3 = [4 .. 6 dp]
private val RingAlphas = floatArrayOf(0.20f, 0.10f, 0.04f)

fun buildGlass(
    size: Size,
    layoutDirection: LayoutDirection,
    density: Density,
    shape: Shape,
    style: GlassStyle,
): GlassGeometry {
    val outline = shape.createOutline(size, layoutDirection, density)

    // Rim: stroke on an outline shrunk by the stroke width and drawn inset by
    // half-width, so it doesn't paint outside the card's layout bounds.
    val strokePx = with(density) { style.rimWidth.toPx() }
    // With width 100 px and a 3 px stroke, the outline is 97 px wide and drawn at 1.5 px, so the
    // stroke spans 0..100 px. The clamp keeps the size non-negative when the card is thinner than
    // the stroke.
    val insetSize = Size(
        (size.width - strokePx).coerceAtLeast(0f),
        (size.height - strokePx).coerceAtLeast(0f),
    )
    val rimOutline = shape.createOutline(insetSize, layoutDirection, density)

    val fill = Brush.verticalGradient(
        colors = listOf(style.fillTop, style.fillBottom),
        startY = 0f,
        endY = size.height,
    )
    // Specular pocket: covers a top fraction of the outline so corner
    // radii bow it; fades to fully transparent at the end of that fraction.
    val specular = Brush.verticalGradient(
        colors = listOf(style.specular, style.specular.copy(alpha = 0f)),
        startY = 0f,
        endY = size.height * style.specularFraction,
    )

    // Emphasised halo: three 2 dp-thick band rings painted around the outside
    // of the rim. Only built when the style declares a ring.
    val rings = style.ring?.let { c ->
        val band = with(density) { 2.dp.toPx() }
        (1..3).map { k ->
            val outset = ((k * 2) - 1) * band / 2f
            // Ring k's outline is grown by outset on each side, and its stroke of width band is
            // centred on that outline, so ring k spans (k-1)·band to k·band outside the card. With
            // band = 2 dp, ring 2 is centred 3 dp out and covers 2..4 dp.
            GlassGeometry.Ring(
                outline = shape.createOutline(
                    Size(size.width + outset * 2f, size.height + outset * 2f),
                    layoutDirection, density,
                ),
                outset = outset,
                stroke = Stroke(width = band),
                color = c.copy(alpha = RingAlphas[k - 1]),
            )
        }
    } ?: emptyList()

    // rimInset is half the stroke, matching the inset outline above.
    return GlassGeometry(
        outline = outline,
        fill = fill,
        specular = specular,
        rimOutline = rimOutline,
        rimInset = strokePx / 2f,
        rimStroke = Stroke(width = strokePx),
        rim = style.rim,
        rings = rings,
    )
}

fun DrawScope.drawGlass(g: GlassGeometry) {
    // Paint order: the band rings of the emphasised halo go first so the fill
    // occludes their inner half, leaving only the outward bands; then the
    // fill, specular pocket and inset rim on top.
    for (r in g.rings) {
        // The grown outline starts at the origin, so shifting it up-left by outset keeps it
        // centred on the card.
        translate(-r.outset, -r.outset) {
            drawOutline(r.outline, color = r.color, style = r.stroke)
        }
    }
    drawOutline(g.outline, brush = g.fill)
    // Specular pocket is drawn OVER the fill — it's the card's light source.
    drawOutline(g.outline, brush = g.specular)
    // Rim is inset by half-width so the stroke sits INSIDE the layout bounds.
    translate(g.rimInset, g.rimInset) {
        drawOutline(g.rimOutline, color = g.rim, style = g.rimStroke)
    }
}

/**
 * Paints a glassmorphism surface behind the content — a fillTop→fillBottom
 * gradient body, a short specular pocket across the top, and a hairline rim
 * border — in the outline of [shape].
 */
fun Modifier.glass(shape: Shape, style: GlassStyle): Modifier = drawWithCache {
    val g = buildGlass(size, layoutDirection, this, shape, style)
    onDrawBehind { drawGlass(g) }
}

/**
 * Tints the bounds with an ambient radial wash: [core] at the centre, [color]
 * mid-way, fading to transparent. [alpha] is read at draw time, so animating it
 * only redraws the one rect.
 */
fun Modifier.ambientGlow(
    color: Color,
    core: Color = color,
    coreAlpha: Float = 0.24f,
    midAlpha: Float = 0.1f,
    alpha: () -> Float = { 1f },
): Modifier = drawWithCache {
    // Capping the centre's y at 0.56 × width keeps the bloom near the top of tall cards. For 100 ×
    // 400, y = min(104, 56) = 56.
    val center = Offset(size.width * 0.32f, minOf(size.height * 0.26f, size.width * 0.56f))
    val brush = Brush.radialGradient(
        0.0f to core.copy(alpha = coreAlpha),
        0.52f to color.copy(alpha = midAlpha),
        1.0f to color.copy(alpha = 0f),
        center = center,
        radius = size.width * 1.08f,
    )
    // alpha is read here rather than in the cache block, so animating it only repeats this draw. A
    // zero alpha paints nothing.
    onDrawBehind { val a = alpha(); if (a > 0f) drawRect(brush, alpha = a) }
}

/** The (core, wash) accents a [Glow] paints with under the given theme; null = no bloom. */
fun Glow.colors(c: CytColors): Pair<Color, Color>? = when (this) {
    Glow.Brand -> c.glowBrand to c.glowBrand
    Glow.Tv -> c.glowTv to c.glowTv
    // Done pairs the brand core with the success wash.
    Glow.Done -> (c.glowBrand to c.success)
    Glow.None -> null
    is Glow.Module -> accent to accent
}

/**
 * Cross-fades the ambient bloom between [Glow] states — opacity dips to 0.35
 * over 200 ms, the colours swap, then it returns to full over 500 ms. Reduced
 * motion → instant swap.
 */
@Composable
fun Modifier.animatedAmbientGlow(glow: Glow): Modifier {
    val c = CytTheme.colors
    val reduced = LocalReducedMotion.current
    var shown by remember { mutableStateOf(glow) }
    // 1f = settled; dips to 0.35 mid-swap, returns to 1.
    val alpha = remember { Animatable(1f) }
    // Keyed on glow and reduced, so a new target cancels a running swap and restarts from the
    // current alpha.
    LaunchedEffect(glow, reduced) {
        if (glow == shown) {
            if (reduced) alpha.snapTo(1f) else alpha.animateTo(1f, tween(500))
            return@LaunchedEffect
        }
        // Snapping to 1 stops an interrupted dip from leaving the bloom dimmed.
        if (reduced) { shown = glow; alpha.snapTo(1f); return@LaunchedEffect }
        alpha.animateTo(0.35f, tween(200))
        // The colours change only at the bottom of the dip, where the swap is least visible.
        shown = glow
        alpha.animateTo(1f, tween(500))
    }
    // Glow.None returns the modifier unchanged, so nothing is drawn or cached.
    val pair = shown.colors(c) ?: return this
    // The done bloom gets a softer core and a slightly stronger mid wash.
    val core = if (shown == Glow.Done) c.glowCoreAlpha * 0.75f else c.glowCoreAlpha
    // The Done factors scale the theme values, e.g. a core alpha of 0.24 becomes 0.18.
    val mid = if (shown == Glow.Done) c.glowMidAlpha * 1.2f else c.glowMidAlpha
    return ambientGlow(pair.second, pair.first, core, mid) { alpha.value }
}
