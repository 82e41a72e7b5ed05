package tv.garverio.ui.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.R
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytSpacing
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.Glow
import tv.garverio.ui.design.theme.animatedAmbientGlow

/**
 * Top bar: a fixed-size back button on the leading edge, the caller's content
 * in the centred middle, and an optional [trailing] action. The center
 * uses a `weight(1f)` box between two 48dp slots so it stays balanced.
 */
@Composable
fun CytTopBar(
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    center: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = CytSpacing.topBarHeight)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed-size slot so a screen without a back button keeps the title balanced;
        // the center takes all remaining width between the two 48dp slots.
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            if (onBack != null) {
                CytIconButton(
                    icon = CytIcons.Back,
                    contentDescription = stringResource(R.string.cyt_back),
                    onClick = onBack,
                )
            }
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            center?.invoke()
        }
        // This slot is reserved even when trailing is null, matching the back slot so the center
        // stays centred.
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { trailing?.invoke() }
    }
}

/**
 * Screen scaffold. Paints the background plus the animated [glow],
 * pins [topBar] to the top, lets [content] fill the remaining space (scrolling
 * when [scrollable]), and keeps [bottomBar] pinned above the primary inset.
 */
@Composable
fun ScreenScaffold(
    glow: Glow,
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: (@Composable ColumnScope.() -> Unit)? = null,
    /** Fixed layer over the content. It doesn't scroll and doesn't occupy layout space. */
    overlay: @Composable () -> Unit = {},
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = CytTheme.colors
    // BoxWithConstraints is needed to read maxWidth for the gutter.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(c.bg)
            .animatedAmbientGlow(glow),
    ) {
        // Gutter grows with the measured width.
        val gutter = CytSpacing.gutterFor(maxWidth)
        // Insets pad only this column, so the background and glow still extend edge-to-edge behind
        // the system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            topBar()
            // The content area gets a bounded height (`weight(1f)`) so
            // verticalScroll actually scrolls inside it.
            val scroll = rememberScrollState()
            // The fade modifier sits before verticalScroll, so it draws over the fixed viewport
            // rather than over the scrolled content. That keeps the fade at the visible bottom
            // edge.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(
                        if (scrollable) Modifier
                            .scrollEdgeFade(scroll, c.bg)
                            .verticalScroll(scroll)
                        else Modifier,
                    )
                    .padding(horizontal = gutter),
                content = content,
            )
            // The bottom bar sits outside the weighted column, so it stays pinned while the
            // content scrolls.
            if (bottomBar != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = gutter,
                            end = gutter,
                            top = 12.dp,
                            bottom = CytSpacing.primaryAboveInset,
                        ),
                    content = bottomBar,
                )
            }
        }
        // The overlay is placed last in the outer box, so it draws above everything. It gets no
        // safeDrawing padding.
        overlay()
    }
}

/**
 * Scroll-edge fade: when the scroll still has content below, the last ~28dp
 * of the viewport fade to the background colour — a signal that can't
 * be missed without a scrollbar. As soon as the end is reached, the fade
 * disappears (canScrollForward = false skips the draw entirely).
 */
private fun Modifier.scrollEdgeFade(
    scroll: ScrollState,
    bg: Color,
): Modifier = this.drawWithCache {
    // This block reruns only when the size changes, so the brush is not rebuilt every frame. For
    // example, at density 2 and a 600px viewport, fadeHeightPx is 56 and the fade spans 544 to
    // 600.
    val fadeHeightPx = 28.dp.toPx()
    val topY = size.height - fadeHeightPx
    val gradient = Brush.verticalGradient(
        colors = listOf(bg.copy(alpha = 0f), bg),
        startY = topY,
        endY = size.height,
    )
    // The fade is drawn after the content so it covers it. Reading canScrollForward here in the
    // draw phase makes the fade redraw when scrolling reaches or leaves the end, without
    // recomposition.
    onDrawWithContent {
        drawContent()
        if (scroll.canScrollForward) {
            drawRect(
                brush = gradient,
                topLeft = Offset(0f, topY),
                size = Size(size.width, fadeHeightPx),
            )
        }
    }
}

/** Vertical gap of [height]. */
@Composable
fun Gap(height: Dp) {
    Spacer(Modifier.height(height))
}
