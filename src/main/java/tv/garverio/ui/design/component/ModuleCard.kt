/*
 * Renders two module presentations: a clickable launcher row and a decorative hero band.
 * ModuleCard stacks the theme surface, an accent glow, a rim border and click handling on one Row,
 * then lays out an icon tile beside a text column that can end in wrapped chips. ModuleHero mixes
 * three darkened tints of the accent and paints a diagonal gradient, scanlines and a radial glow
 * in one cached draw pass. It anchors the name, tagline and optional badge along the bottom, with
 * optional art at the top-start corner, and both take their colors, shapes and type from CytTheme.
 */
package tv.garverio.ui.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.ambientGlow

/**
 * A horizontal module launcher row: icon tile, display name,
 * one-line summary, and optional info chips.
 *
 * @param name display name.
 * @param summary one-line summary.
 * @param chips info keys shown as small chips.
 * @param accent accent color for the ambient glow.
 * @param onClick invoked when activated.
 * @param modifier applied to the card.
 * @param icon optional icon shown in the tile.
 */
@Composable
fun ModuleCard(
    name: String,
    summary: String,
    chips: List<String>,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageBitmap? = null,
) {
    val colors = CytTheme.colors
    val shape = CytTheme.shapes.medium
    // The modifier order matters: clip comes before background and glow so both stay inside the
    // shape, and clickable comes before padding so the whole card, padding included, receives
    // taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface2)
            .ambientGlow(color = accent, coreAlpha = colors.glowCoreAlpha * 0.9f, midAlpha = colors.glowMidAlpha)
            .border(1.dp, colors.rim, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AppTile(name = name, icon = icon, size = 48.dp)
        // A weight of 1f gives the column the width left after the 48dp tile and the 14dp gap, so
        // a long summary wraps instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = name, color = colors.textPrimary, style = CytTheme.type.titleMedium)
            Text(
                text = summary,
                color = colors.textSecondary,
                style = CytTheme.type.bodyMedium,
                modifier = Modifier.padding(top = 2.dp),
            )
            // With no chips the FlowRow is skipped entirely, so no empty 10dp top gap is left
            // under the summary.
            if (chips.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(top = 10.dp),
                ) {
                    // Chips appear in list order with the key text as given, and duplicate keys
                    // produce duplicate chips.
                    chips.forEach { key -> InfoChip(text = key) }
                }
            }
        }
    }
}

/**
 * A module hero band: a large tinted panel with an accent radial glow,
 * the module name, its tagline and an optional status badge.
 *
 * @param name the module name rendered large light.
 * @param tagline one-line tagline.
 * @param accent module accent color driving the tint.
 * @param modifier applied to the band.
 * @param badge optional status pill text.
 * @param contentDescription optional description replacing the band's semantics.
 * @param art optional composable drawn in the top-start corner.
 */
@Composable
fun ModuleHero(
    name: String,
    tagline: String,
    accent: Color,
    modifier: Modifier = Modifier,
    badge: String? = null,
    contentDescription: String? = null,
    art: (@Composable BoxScope.() -> Unit)? = null,
) {
    val shape = CytTheme.shapes.large

    // Each tint blends black toward the accent. For an opaque pure red accent, the red channel
    // comes out at 0.25, 0.46 and 0.60, and the gradient lists them darkest first.
    val tintEnd = lerp(Color.Black, accent, fraction = 0.25f)
    val tintMid = lerp(Color.Black, accent, fraction = 0.46f)
    val tintStart = lerp(Color.Black, accent, fraction = 0.60f)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 150.dp)
            .clip(shape)
            .then(
                if (contentDescription != null) {
                    // This replaces the semantics of every child, so the name, tagline and badge
                    // are no longer announced separately. When the value is null, the children's
                    // own text semantics are kept.
                    Modifier.clearAndSetSemantics { this.contentDescription = contentDescription }
                } else {
                    Modifier
                },
            )
            .drawWithCache {
                // The gradient runs from the top-left corner to the bottom-right corner.
                // drawWithCache builds these brushes once per size rather than on every frame.
                val base = Brush.linearGradient(
                    colors = listOf(tintEnd, tintMid, tintStart),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                )
                // For a 400x150 px band, the glow is centered at (320, 45) with a 240 px radius
                // and fades from 0.45 alpha to fully transparent at its edge.
                val glow = Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = 0.45f), accent.copy(alpha = 0f)),
                    center = Offset(size.width * 0.80f, size.height * 0.30f),
                    radius = size.width * 0.6f,
                )
                val line = 1.dp.toPx()
                // Each 3dp step draws a 1dp dark line and leaves a 2dp gap. At density 2, a 150dp
                // band is 300 px tall and gets 50 lines, at y = 0, 6, …, 294.
                val spacing = 3.dp.toPx()
                val lineColor = Color.Black.copy(alpha = 0.22f)
                // The layers are drawn base first, then scanlines, then glow, so the glow also
                // tints the lines near its center.
                onDrawBehind {
                    drawRect(base)
                    // Horizontal scanlines over the base gradient
                    var y = 0f
                    // The last line can start just above the bottom edge, and the clip cuts off
                    // whatever extends past it.
                    while (y < size.height) {
                        drawRect(color = lineColor, topLeft = Offset(0f, y), size = Size(size.width, line))
                        y += spacing
                    }
                    drawRect(glow)
                }
            }
            .border(1.dp, Color.White.copy(alpha = 0.20f), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        if (art != null) {
            // The art is inset 20dp from the top-start corner and has no size limit, so large art
            // can reach the bottom text row.
            Box(modifier = Modifier.padding(20.dp).align(Alignment.TopStart)) {
                art()
            }
        }
        FlowRow(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 20.dp, end = 14.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            itemVerticalAlignment = Alignment.Bottom,
        ) {
            // The 12dp end padding keeps the text away from the badge when both share a line.
            Column(modifier = Modifier.padding(end = 12.dp, bottom = 2.dp)) {
                Text(
                    text = name,
                    color = Color(0xFFF5F5F7),
                    style = CytTheme.type.titleLarge.copy(
                        fontSize = 28.sp,
                        lineHeight = 32.sp,
                        fontWeight = FontWeight.Light,
                    ),
                )
                Overline(text = tagline, color = Color.White.copy(alpha = 0.80f), modifier = Modifier.padding(top = 2.dp))
            }
            // Only null hides the pill; an empty string still draws a dark pill made of its
            // padding alone.
            if (badge != null) {
                Text(
                    text = badge,
                    color = Color(0xFFF5F5F7),
                    style = CytTheme.type.bodySmall.copy(fontSize = 11.sp),
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.45f), CytTheme.shapes.small)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }
    }
}
