/*
 * Shows a video frame as a 16:9 thumbnail, clipped and bordered with the theme's medium shape,
 * exposed to accessibility as a single image node, with an optional text badge in the top-end
 * corner. TvThumbnail passes the bitmap to FrameCrossfade. FrameCrossfade keeps the outgoing and
 * incoming frames in remembered state and fades the new one in over the old. When there is no
 * frame, the placeholder slot is drawn instead. By default that slot is ThumbnailPlaceholder's
 * glow and TV icon.
 */
package tv.garverio.ui.design.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.R
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.ambientGlow

/**
 * The label default is resolved from resources during composition, and passing null hides the
 * badge.
 */
@Composable
fun TvThumbnail(
    bitmap: ImageBitmap?,
    contentDescription: String,
    modifier: Modifier = Modifier,
    label: String? = stringResource(R.string.cyt_live_from_tv),
    placeholder: @Composable BoxScope.() -> Unit = { ThumbnailPlaceholder() },
) {
    val c = CytTheme.colors
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(CytTheme.shapes.medium)
            .background(Color.Black)
            .border(1.dp, c.rim, CytTheme.shapes.medium)
            .semantics(mergeDescendants = true) {
                // With mergeDescendants, the badge Text is folded into this node instead of being
                // announced as a separate element.
                this.contentDescription = contentDescription
                role = Role.Image
            },
        contentAlignment = Alignment.TopStart,
    ) {
        FrameCrossfade(image = bitmap, reduced = CytTheme.reducedMotion, placeholder = placeholder)

        if (label != null) {
            Text(
                text = label,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .background(Color.Black.copy(alpha = 0.6f), CytTheme.shapes.small)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color(0xFFA1A1A6),
                style = CytTheme.type.bodySmall,
            )
        }
    }
}

// Keeps the previous frame underneath while the new one fades in; snaps instead when motion is reduced.
@Composable
private fun BoxScope.FrameCrossfade(
    image: ImageBitmap?,
    reduced: Boolean,
    placeholder: @Composable BoxScope.() -> Unit,
) {
    // Holds the outgoing frame, drawn underneath only while the new frame fades in.
    val previous = remember { mutableStateOf<ImageBitmap?>(null) }
    // Seeded with the first image, so the initial composition shows it at full alpha with no fade.
    val current = remember { mutableStateOf<ImageBitmap?>(image) }
    val alpha = remember { Animatable(1f) }

    // Keyed on the image, so a new bitmap cancels any running fade and restarts this block.
    LaunchedEffect(image) {
        // This is a reference check, which stops the first run, whose current value is already the
        // image, from fading.
        if (image === current.value) return@LaunchedEffect
        previous.value = current.value
        current.value = image
        // With reduced motion, or when the frame becomes null, alpha jumps straight to 1 and no
        // crossfade runs.
        if (reduced || image == null) {
            alpha.snapTo(1f)
        } else {
            // Starting at 0 makes the new frame invisible over the old one, and it reaches full
            // opacity after 150 ms.
            alpha.snapTo(0f)
            alpha.animateTo(1f, tween(durationMillis = 150))
        }
        // This runs only once the fade completes. If a newer image cancels the fade, this line is
        // skipped, and the next run moves the half-faded frame into previous.
        previous.value = null
    }

    val under = previous.value
    val top = current.value
    // The old frame is drawn only beneath a real new frame. When the top frame is null, the
    // placeholder shows by itself.
    if (under != null && top != null) {
        Image(
            bitmap = under,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
    if (top != null) {
        Image(
            bitmap = top,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    this.alpha = alpha.value
                    // ModulateAlpha applies the alpha to each draw call instead of rendering to an
                    // offscreen buffer first.
                    compositingStrategy = CompositingStrategy.ModulateAlpha
                },
            contentScale = ContentScale.Crop,
        )
    } else {
        placeholder()
    }
}

@Composable
internal fun BoxScope.ThumbnailPlaceholder() {
    val c = CytTheme.colors
    Box(
        modifier = Modifier
            .fillMaxSize()
            .ambientGlow(color = c.glowTv, coreAlpha = 0.18f, midAlpha = 0.06f),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description because the enclosing TvThumbnail node supplies one.
        CytIcon(icon = CytIcons.Tv, contentDescription = null, tint = Color(0xFF98989E), size = 32.dp)
    }
}
