package tv.garverio.ui.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.garverio.ui.design.R
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.Outfit

// Drawn mirrors of on-screen dialogs, shown inside a drawn TV frame.

private val TvWhite = Color(0xFFF5F5F7)
private val TvGrey = Color(0xFFA1A1A6)
private val TvAccent = Color(0xFF8C9BFF)

/**
 * Wraps [content] so it always draws LTR at a font scale of 1, and exposes only
 * [contentDescription] to accessibility.
 */
@Composable
private fun TvArt(
    contentDescription: String?,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // Read before the override below, so the new Density reuses the real screen density.
    val d = LocalDensity.current
    Box(
        modifier.clearAndSetSemantics {
            // With a null description the node sets nothing, and clearAndSetSemantics still
            // removes all child semantics, so the art exposes nothing to accessibility.
            if (contentDescription != null) {
                this.contentDescription = contentDescription
            }
        },
    ) {
        // Keeps the outer pixel density but forces a font scale of 1, so the sp text stays in
        // proportion to the dp frame whatever the user's font size.
        CompositionLocalProvider(
            LocalDensity provides Density(d.density, 1f),
            LocalLayoutDirection provides LayoutDirection.Ltr,
        ) {
            content()
        }
    }
}

/**
 * A drawn TV: a black screen of ratio [aspect] inside a dark bezel with a faint white halo, and an
 * optional stand centred below. [screen] fills the screen area.
 */
@Composable
fun TvFrame(
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    showStand: Boolean = true,
    aspect: Float = 1.7045455f,
    screen: @Composable BoxScope.() -> Unit,
) {
    // Dark theme = white stand, light = black.
    val bezel = if (CytTheme.colors.isDark) Color.White else Color.Black
    // The stand uses the opposite of the theme's background shade at low alpha.
    val standColor = bezel.copy(alpha = 0.22f)
    // TvArt pins the frame to LTR and a font scale of 1 so it draws the same everywhere.
    TvArt(contentDescription, modifier) {
        // Centres the stand under the screen.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .padding(7.dp)                // light padding clears the halo + square corner gaps
                    .fillMaxWidth()
                    .aspectRatio(aspect)
                    .drawBehind {
                        // These rings draw outside the box's own bounds, into the 7dp padding. The
                        // halo reaches 6dp + 1px, so the padding must stay above that or the ring
                        // will overlap neighbours.
                        val brad = 14.dp.toPx()
                        val halo = 6.dp.toPx()
                        // A faint white halo ring around a dark bezel skin.
                        drawRoundRect(Color.White.copy(alpha = 0.12f),
                            topLeft = Offset(-halo - 1f, -halo - 1f),
                            size = Size(size.width + (halo + 1f) * 2f, size.height + (halo + 1f) * 2f),
                            cornerRadius = CornerRadius(brad + halo + 1f))
                        // Drawn after the halo and 1px smaller on every side, so only a 1px faint
                        // white edge of the halo shows. Swapping the two draws would hide the
                        // bezel. Corner radii grow by the same outset so all rings stay concentric
                        // with the 14dp screen corner.
                        drawRoundRect(Color(0xFF0E0E10),
                            topLeft = Offset(-halo, -halo),
                            size = Size(size.width + halo * 2f, size.height + halo * 2f),
                            cornerRadius = CornerRadius(brad + halo))
                    }
                    .background(Color.Black, RoundedCornerShape(14.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(14.dp))
                    .padding(1.dp),
            ) {
                // Sits inside the 1dp padding, so the screen content starts inside the 1dp border.
                Box(modifier = Modifier.fillMaxSize().background(Color.Black, RoundedCornerShape(14.dp))) {
                    screen()
                }
            }
            // The stand is 84×4dp, 14dp below the screen, and adds to the frame's height when
            // shown.
            if (showStand) {
                Box(
                    modifier = Modifier
                        .padding(top = 14.dp)
                        .size(width = 84.dp, height = 4.dp)
                        .background(standColor, RoundedCornerShape(2.dp)),
                )
            }
        }
    }
}

/**
 * A drawn mirror of the ADB "allow" dialog: a dark backdrop with a centred card holding the title,
 * the body, the key [fingerprint] ("AA:BB:…") with its last [highlightBytes] bytes highlighted, a
 * checked "always allow" box and Cancel / OK buttons.
 */
@Composable
fun AdbAllowMirror(
    fingerprint: String,
    modifier: Modifier = Modifier,
    highlightBytes: Int = 2,
    contentDescription: String? = null,
) {
    // The last [highlightBytes] colon-separated bytes get the highlight.
    val parts = fingerprint.split(":")
    // The last highlightBytes parts go to the tail and the rest to the head. For example,
    // "AA:BB:CC:DD" with 2 gives head "AA:BB" and tail "CC:DD". If highlightBytes is at least the
    // part count, the head is empty and the whole fingerprint is highlighted. An empty fingerprint
    // splits to one empty part, so both are empty. A negative highlightBytes makes dropLast throw.
    val head = parts.dropLast(highlightBytes).joinToString(":")
    val tail = parts.takeLast(highlightBytes).joinToString(":")
    TvFrame(
        modifier,
        contentDescription,
    ) {
        // Dark gradient backdrop.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF141416), Color(0xFF08080A)))))
        // The dialog card, centred.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.72f)
                .background(Color(0xFF26262A), RoundedCornerShape(8.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.cyt_mirror_allow_title),
                color = TvWhite,
                style = tvText(10, FontWeight.Medium),
            )
            Text(
                stringResource(R.string.cyt_mirror_allow_body),
                color = TvGrey,
                style = tvText(6.5),
                modifier = Modifier.padding(top = 5.dp),
            )
            // The fingerprint in monospace, its trailing bytes highlighted.
            val fp = buildAnnotatedString {
                // Puts back the colon the split removed between head and tail. It is skipped for
                // an empty head so the text never starts with a colon.
                append(if (head.isEmpty()) "" else "$head:")
                withStyle(SpanStyle(color = TvWhite, background = TvAccent.copy(alpha = 0.28f))) {
                    append(tail)
                }
            }
            // The text direction is pinned so the colon-separated bytes keep their order under
            // bidi resolution, which the LTR layout direction alone does not set.
            Text(
                fp,
                color = TvGrey,
                style = TextStyle(fontSize = 6.sp, fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr, lineHeight = 9.sp),
            )
            // The "Always allow" checkbox — a small CHECKED checkbox glyph: accent fill + a tick, so
            // it reads as a checkbox, not an arbitrary mark (this is a static mirror).
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 10dp box with an 8dp tick, leaving 1dp of accent on each side.
                Box(
                    modifier = Modifier.size(10.dp).background(TvAccent, RoundedCornerShape(2.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A black vector tick, 8dp.
                    Icon(imageVector = CytIcons.Check, contentDescription = null, tint = Color.Black, modifier = Modifier.size(8.dp))
                }
                Text(stringResource(R.string.cyt_mirror_allow_always), color = TvWhite, style = tvText(7))
            }
            // The button row — Cancel / OK (OK white with a halo ring, the key action).
            Row(
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.cyt_mirror_cancel),
                    color = TvGrey,
                    style = tvText(7.5, FontWeight.Medium, letterSpacing = 0.6),
                    modifier = Modifier.padding(4.dp),
                )
                // Same style as Cancel so the two labels match in size and spacing. Only the fill
                // and ring mark OK as the key action.
                Text(
                    stringResource(R.string.cyt_mirror_ok),
                    color = Color.Black,
                    style = tvText(7.5, FontWeight.Medium, letterSpacing = 0.6),
                    modifier = Modifier
                        // the halo ring around the white button
                        .drawBehind {
                            // Sizes here are pixels, not dp, so the ring's thickness changes with
                            // density. The 4px stroke is centred on a rect 4px outside the pill,
                            // so it covers 2px–6px outside it. The drawBehind comes before
                            // background and padding, so size is the full padded pill. A radius of
                            // the full height rounds the ring's ends fully.
                            drawRoundRect(Color.White.copy(alpha = 0.30f),
                                topLeft = Offset(-4f, -4f),
                                size = Size(size.width + 8f, size.height + 8f),
                                cornerRadius = CornerRadius(size.height),
                                style = Stroke(width = 4f))
                        }
                        .background(TvWhite, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * A drawn mirror of the TV notification card that carries the key: a dark wallpaper with a light
 * clock, and a centred card with title, body, a "later" hint, a line with [packageName] and the
 * highlighted [keyHex], and two pill actions — white "Keep hidden" and dark "Show card".
 */
@Composable
fun CardPromptMirror(
    appName: String,
    packageName: String,
    keyHex: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // The gradient centre and radius are in pixels, so where the wash falls on the screen varies
    // with density.
    TvFrame(modifier, contentDescription) {
        // Wallpaper — a dark red radial wash fading to black.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.radialGradient(
                    colors = listOf(Color(0xFF3A0E0E), Color.Black),
                    center = Offset(80f, 60f),
                    radius = 600f,
                )),
        )
        // Light clock (ExtraLight 16sp).
        Text(
            "2:04",
            color = TvWhite.copy(alpha = 0.8f),
            style = tvText(16, FontWeight.ExtraLight),
            modifier = Modifier.padding(start = 14.dp, top = 12.dp),
        )
        // The notification card (centred).
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.78f)
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF2A2A2E), Color(0xFF151517))),
                    RoundedCornerShape(10.dp),
                )
                .border(0.5.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // appName fills the placeholder in the title and body strings.
            Text(
                stringResource(R.string.cyt_mirror_card_title, appName),
                color = TvWhite,
                style = tvText(10),
            )
            Text(
                stringResource(R.string.cyt_mirror_card_body, appName),
                color = TvWhite.copy(alpha = 0.85f),
                style = tvText(6.5),
                modifier = Modifier.padding(top = 4.dp),
            )
            // The smallest text in the card, at 5.5sp.
            Text(
                stringResource(R.string.cyt_mirror_card_later),
                color = TvGrey,
                style = tvText(5.5),
                modifier = Modifier.padding(top = 4.dp),
            )
            // The package name + the key, the key on the accent highlight; the line is pinned LTR.
            val keyLine = buildAnnotatedString {
                // The package and key are joined with a fixed ", key " that is not taken from a
                // string resource.
                append(ltr(packageName)); append(", key ")
                withStyle(SpanStyle(color = TvWhite, background = TvAccent.copy(alpha = 0.28f))) {
                    append(ltr(keyHex))
                }
            }
            // The text direction is pinned so the package name, separator and key stay in this
            // order.
            Text(
                keyLine,
                color = TvGrey,
                style = tvText(5.5).copy(textDirection = TextDirection.Ltr),
                modifier = Modifier.padding(top = 3.dp),
            )
            // The two pill actions — white "Keep hidden" + dark "Show card".
            Row(
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // RoundedCornerShape(50) is a percentage, so both actions are full pills at any
                // height.
                Text(
                    stringResource(R.string.cyt_mirror_keep_hidden),
                    color = Color(0xFF555558),
                    style = tvText(7),
                    modifier = Modifier
                        .background(TvWhite, RoundedCornerShape(50))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                )
                Text(
                    stringResource(R.string.cyt_mirror_show_card),
                    color = TvWhite,
                    style = tvText(7),
                    modifier = Modifier
                        .background(Color(0xFF3A3A3E), RoundedCornerShape(50))
                        .border(0.5.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(50))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/** Text style for the mirrors: outfit face, sizes in sp, line height 1.35 × size. */
private fun tvText(size: Number, weight: FontWeight = FontWeight.Normal, letterSpacing: Number = 0) =
    TextStyle(
        fontSize = size.toFloat().sp,
        fontWeight = weight,
        fontFamily = Outfit,
        letterSpacing = letterSpacing.toFloat().sp,
        lineHeight = (size.toFloat() * 1.35f).sp,
    )

/**
 * A full-width card with `surface-1` fill, an `outline` border and the medium shape: the [label]
 * (secondary) and an optional [caption] (tertiary) stack at the start, then the [code] in large
 * monospace at the end, always laid out LTR.
 */
@Composable
fun CodeMatchCard(
    label: String,
    caption: String?,
    code: String,
    modifier: Modifier = Modifier,
) {
    // Colours and shape come from the theme, so the card follows dark and light mode, unlike the
    // TV mirrors above.
    val c = CytTheme.colors
    val shape = CytTheme.shapes.medium
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(c.surface1, shape)
            .border(1.dp, c.outline, shape)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weight gives this column all the space left after the code block, which pushes the
        // code to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(label, color = c.textSecondary, style = CytTheme.type.bodyMedium)
            // A null caption leaves out both the text and its 2dp gap.
            if (caption != null) {
                Text(
                    caption,
                    modifier = Modifier.padding(top = 2.dp),
                    color = c.textTertiary,
                    style = CytTheme.type.bodySmall,
                )
            }
        }
        // The code block, at most 200dp wide.
        LtrText(
            code,
            modifier = Modifier.widthIn(max = 200.dp),
            style = TextStyle(
                fontFamily = FontFamily.Monospace,
                fontFeatureSettings = "tnum", // tabular-nums
                fontSize = 20.sp,
                letterSpacing = 1.sp,
                lineHeight = 26.sp,
            ),
            color = c.textPrimary,
        )
    }
}
