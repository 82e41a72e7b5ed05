/*
 * Turns a TV's status into a localized word and a small mark, and renders both on pill-shaped
 * glass chips. TvStatusChip and DiscoveryChip each pick a ChipMark from their inputs and pass
 * everything to GlassChip. GlassChip lays out an optional icon, the mark, the main label and
 * optional secondary text in one Row. It hands the mark to ChipMarkView, which draws a spinner, a
 * solid or hollow dot, and a breathing halo on warning dots. Whether the chip is clickable, gets a
 * larger touch size or is announced as a live region depends only on GlassChip's parameters.
 */
package tv.garverio.ui.design.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.R
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.glass

/**
 * The when has no else branch, so each TvStatus needs its own string resource here or the code
 * will not compile.
 */
@Composable
fun TvStatus.word(): String = stringResource(
    when (this) {
        TvStatus.CONNECTED -> R.string.cyt_status_connected
        TvStatus.WAITING -> R.string.cyt_status_waiting
        TvStatus.WORKING -> R.string.cyt_status_working
        TvStatus.DEBUGGING_OFF -> R.string.cyt_status_debugging_off
        TvStatus.OFFLINE -> R.string.cyt_status_offline
    },
)

/** Composes a device chip by driving GlassChip with the status mark. */
@Composable
fun TvStatusChip(
    tvName: String,
    status: TvStatus,
    modifier: Modifier = Modifier,
    stateWord: String? = status.word(),
    onClick: (() -> Unit)? = null,
) {
    // DEBUGGING_OFF and OFFLINE share the hollow dot, so only their state words tell them apart;
    // only WAITING pulses.
    val mark = when (status) {
        TvStatus.CONNECTED -> ChipMark.DOT_SUCCESS
        TvStatus.WAITING -> ChipMark.DOT_WARNING
        TvStatus.WORKING -> ChipMark.SPINNER
        TvStatus.DEBUGGING_OFF, TvStatus.OFFLINE -> ChipMark.DOT_HOLLOW
    }
    // The separator and single-line layout are always on here, so a long TV name is cut with an
    // ellipsis and the state word follows a "·" on the same line; passing stateWord = null drops
    // both the dot and the word.
    GlassChip(
        text = tvName,
        modifier = modifier,
        mark = mark,
        secondary = stateWord,
        separator = true,
        onClick = onClick,
        pulse = status == TvStatus.WAITING,
        singleLine = true,
    )
}

/**
 * Shows a spinner until found is true, then a success dot; the live region lets accessibility
 * services announce the change politely.
 */
@Composable
fun DiscoveryChip(
    text: String,
    found: Boolean,
    modifier: Modifier = Modifier,
    secondary: String? = null,
) {
    GlassChip(
        text,
        modifier,
        if (found) ChipMark.DOT_SUCCESS else ChipMark.SPINNER,
        secondary = secondary,
        liveRegion = true,
    )
}

/** A quiet status chip: small 8 dp mark, label-medium. ChipMark.NONE renders no mark. */
@Composable
fun GlassChip(
    text: String,
    modifier: Modifier = Modifier,
    mark: ChipMark = ChipMark.NONE,
    icon: ImageVector? = null,
    secondary: String? = null,
    separator: Boolean = false, // renders "·" before secondary
    onClick: (() -> Unit)? = null,
    liveRegion: Boolean = false,
    pulse: Boolean = false,
    singleLine: Boolean = false,
) {
    val c = CytTheme.colors
    val shape = CytTheme.shapes.pill

    // Modifier order matters: the minimum touch size sits outside the glass, so only clickable
    // chips grow, and clip comes before clickable so the ripple stays inside the pill. Start
    // padding is 14 dp for a text-only chip and 12 dp when a mark or icon leads.
    Row(
        modifier = modifier
            .then(if (onClick != null) Modifier.minimumInteractiveComponentSize() else Modifier)
            .heightIn(min = 32.dp)
            .glass(shape, CytTheme.glass)
            .clip(shape)
            .then(
                if (onClick != null) {
                    Modifier.clickable(role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .then(
                if (liveRegion) {
                    // Both branches merge descendants, so the chip is read as a single node; only
                    // liveRegion adds the Polite mode.
                    Modifier.semantics(mergeDescendants = true) { this.liveRegion = LiveRegionMode.Polite }
                } else {
                    Modifier.semantics(mergeDescendants = true) {}
                },
            )
            .padding(
                start = if (mark == ChipMark.NONE && icon == null) 14.dp else 12.dp,
                top = 6.dp,
                end = 14.dp,
                bottom = 6.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon, when present, comes before the mark, and both use the Row's 8 dp spacing.
        if (icon != null) CytIcon(icon, null, size = 16.dp)
        // For NONE this emits no element, so no extra gap is added.
        ChipMarkView(mark, pulse)
        val labelStyle = CytTheme.type.labelMedium
        if (singleLine) {
            // A weight without fill lets the name shrink and show an ellipsis to make room for the
            // secondary text, yet it does not stretch when there is spare space.
            Text(
                text,
                modifier = Modifier.weight(1f, fill = false),
                color = c.textPrimary,
                style = labelStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Text(text, color = c.textPrimary, style = labelStyle)
        }
        if (secondary != null) {
            if (separator) Text("·", color = c.textTertiary, style = labelStyle)
            // wraps unless the chip is single-line
            Text(
                secondary,
                color = c.textSecondary,
                style = labelStyle,
                maxLines = if (singleLine) 1 else Int.MAX_VALUE,
                softWrap = !singleLine,
            )
        }
    }
}

/**
 * NONE draws nothing, SPINNER draws a 12 dp spinner, and every other mark draws an 8 dp dot in the
 * success, warning or tertiary colour.
 */
@Composable
private fun ChipMarkView(mark: ChipMark, pulse: Boolean) {
    val c = CytTheme.colors
    when (mark) {
        ChipMark.NONE -> {}
        ChipMark.SPINNER -> Spinner(size = 12.dp, strokeWidth = 1.5.dp)
        else -> {
            val color = when (mark) {
                ChipMark.DOT_SUCCESS -> c.success
                ChipMark.DOT_WARNING -> c.warning
                else -> c.textTertiary
            }
            val reduced = CytTheme.reducedMotion
            // The halo starts fully visible only for a warning dot and is rebuilt when the mark
            // changes, so a warning dot without pulse, or with reduced motion, keeps a steady halo
            // at alpha 1.
            val haloAlpha = remember(mark) { Animatable(if (mark == ChipMark.DOT_WARNING) 1f else 0f) }
            // Runs again whenever mark, pulse or reduced changes; three 600 ms fades out and back
            // in take 3.6 s and end at alpha 1, the resting state.
            LaunchedEffect(mark, pulse, reduced) {
                if (pulse && !reduced) {
                    repeat(3) { // three breaths, then return to rest
                        haloAlpha.animateTo(0f, tween(600))
                        haloAlpha.animateTo(1f, tween(600))
                    }
                }
            }
            Canvas(Modifier.size(8.dp)) {
                // An 8 dp canvas gives r = 4 dp.
                val r = size.minDimension / 2f
                if (mark == ChipMark.DOT_HOLLOW) {
                    // A stroke is centred on its radius, so drawing at r − 0.75 dp = 3.25 dp with
                    // a 1.5 dp width puts the outer edge at exactly 4 dp.
                    drawCircle(color, radius = r - 0.75.dp.toPx(), style = Stroke(width = 1.5.dp.toPx()))
                } else {
                    // solid disc; warning adds a 3 dp halo around it while pulsing
                    if (mark == ChipMark.DOT_WARNING && haloAlpha.value > 0f) {
                        // The halo radius is 4 + 3 = 7 dp, larger than the 8 dp canvas, so it
                        // spreads into the chip's padding; its alpha peaks at 0.18.
                        drawCircle(
                            color.copy(alpha = 0.18f * haloAlpha.value),
                            radius = r + 3.dp.toPx(),
                            center = Offset(r, r),
                        )
                    }
                    // The solid disc is drawn last so it covers the centre of the halo.
                    drawCircle(color, radius = r)
                }
            }
        }
    }
}
