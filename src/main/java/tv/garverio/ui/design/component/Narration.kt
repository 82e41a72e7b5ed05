package tv.garverio.ui.design.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.R
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytMotion
import tv.garverio.ui.design.theme.CytTheme

/**
 * The sober horizontal progress bar — determinate only.
 * Exposes its value as progress-bar range semantics.
 *
 * @param progress 0f..1f.
 */
@Composable
fun ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    val c = CytTheme.colors
    val reduced = CytTheme.reducedMotion

    // A zero-length tween under reduced motion makes the fill jump straight to the target.
    val p by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(if (reduced) 0 else 300),
        label = "progress",
    )
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(CytTheme.shapes.pill)
            .background(c.surface3)
            .semantics {
                // Semantics report the clamped target rather than the animated value, so
                // accessibility services read the final progress at once.
                progressBarRangeInfo = ProgressBarRangeInfo(progress.coerceIn(0f, 1f), 0f..1f)
            },
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(p)
                .height(4.dp)
                .clip(CytTheme.shapes.pill)
                .background(c.accent),
        )
    }
}

/**
 * The narrated process — a live list, not a traditional spinner:
 * title with percentage / bar / plain narration lines with their states /
 * optional footnote / optional tertiary stop action.
 *
 * The lines sit in a polite live region; under reduced motion they appear
 * without animation; every line carries its textual state so the process is
 * followable without colour or animation.
 *
 * @param maxVisible max simultaneous lines; finished lines beyond it collapse
 *   as "N earlier steps…".
 */
@Composable
fun ProgressNarration(
    title: String,
    percent: Int,
    lines: List<NarrationLine>,
    modifier: Modifier = Modifier,
    footnote: String? = null,
    stopLabel: String? = null,
    onStop: () -> Unit = {},
    maxVisible: Int = 6,
) {
    val c = CytTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Percentage beside the title; the title takes the remaining width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            ScreenTitle(
                text = title,
                modifier = Modifier.weight(1f),
            )
            // The displayed percentage is clamped separately, so out-of-range input still reads
            // 0–100.
            Text(
                // Lifted slightly off the row's bottom edge.
                text = stringResource(R.string.cyt_percent, percent.coerceIn(0, 100)),
                style = CytTheme.type.bodyMedium.copy(fontFeatureSettings = "tnum"),
                color = c.textSecondary,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        // No clamp is needed here because ProgressBar clamps; for example, 150 gives 1.5f, which
        // becomes 1f.
        ProgressBar(
            progress = percent / 100f,
            modifier = Modifier.padding(top = 12.dp, bottom = 18.dp),
        )

        // Overflow: finished lines at the head of the overflow collapse as
        // "N earlier steps…".
        val overflow = (lines.size - maxVisible).coerceAtLeast(0)
        val collapsed = lines.take(overflow).takeWhile {
            it.state == NarrationState.DONE || it.state == NarrationState.SKIPPED
        }.size
        // The live region annotates the narration lines only; footnote and the
        // stop affordance stay outside it.
        Column(
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (collapsed > 0) {
                // The summary row is static so it does not re-fade each time the collapsed count
                // changes. Its text changes with the count, while its state stays DONE.
                NarrationRow(
                    line = NarrationLine(
                        "earlier",
                        pluralStringResource(R.plurals.cyt_earlier_steps, collapsed, collapsed),
                        NarrationState.DONE,
                    ),
                    animate = false,
                )
            }
            // Keying by line.key keeps each row's appear animation attached to its line as the
            // head collapses. Without it, shifting indices would hand rows to different lines.
            lines.drop(collapsed).forEach { line ->
                // Key by stable identity, not list position.
                key(line.key) { NarrationRow(line = line, animate = true) }
            }
        }

        if (footnote != null) {
            Text(
                text = footnote,
                style = CytTheme.type.bodySmall,
                color = c.textTertiary,
                modifier = Modifier.padding(top = 20.dp),
            )
        }
        if (stopLabel != null) {
            // Optical alignment: pull the tertiary action back to sit with the footnote.
            TertiaryButton(
                text = stopLabel,
                onClick = onStop,
                modifier = Modifier.padding(top = 4.dp).offset(x = (-16).dp),
            )
        }
    }
}

/**
 * One line of the narration with its textual state (doing / done / pending /
 * skipped).
 */
@Composable
fun NarrationRow(
    line: NarrationLine,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
) {
    val c = CytTheme.colors
    val reduced = CytTheme.reducedMotion

    // New lines appear with a 220ms ease-out fade + slight rise.
    // Static under reduced motion.
    val appear = remember { Animatable(if (animate && !reduced) 0f else 1f) }
    // With Unit as the key, this runs once per row entering composition. When appear already
    // starts at 1f (reduced motion or animate = false), animateTo has nothing to move.
    LaunchedEffect(Unit) {
        appear.animateTo(1f, tween(220, easing = CytMotion.emphasizedDecelerate))
    }
    val dy = with(LocalDensity.current) { 8.dp.toPx() }

    // Spoken by TalkBack alongside the text — never colour/motion alone.
    val stateWord = when (line.state) {
        NarrationState.DOING -> stringResource(R.string.cyt_state_doing)
        NarrationState.DONE -> stringResource(R.string.cyt_state_done)
        NarrationState.UPCOMING -> stringResource(R.string.cyt_state_upcoming)
        NarrationState.SKIPPED -> stringResource(R.string.cyt_state_skipped)
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                alpha = appear.value
                // At appear = 0 the row sits dy (8dp) below its slot, and at 1 it sits at rest.
                translationY = (1f - appear.value) * dy
                // ModulateAlpha applies alpha per draw call without an offscreen layer.
                compositingStrategy = CompositingStrategy.ModulateAlpha
            }
            .semantics(mergeDescendants = true) { stateDescription = stateWord },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The state figure is decoration — the word above already carries it.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clearAndSetSemantics {},
            contentAlignment = Alignment.Center,
        ) {
            when (line.state) {
                NarrationState.DOING -> Spinner()
                NarrationState.DONE -> CytIcon(CytIcons.Check, null, tint = c.success)
                NarrationState.UPCOMING -> {
                    // The 6dp neutral dot with a hairline outline.
                    Canvas(Modifier.size(6.dp)) {
                        drawCircle(color = c.surface3)
                        // Stroke is centred on the radius. Insetting by half the 1dp width keeps
                        // the outline within the 6dp bounds.
                        drawCircle(
                            color = c.textTertiary,
                            radius = (size.minDimension / 2f) - 0.5.dp.toPx(),
                            style = Stroke(width = 1.dp.toPx()),
                        )
                    }
                }
                NarrationState.SKIPPED -> CytIcon(CytIcons.Dash, null, tint = c.textTertiary)
            }
        }
        Text(
            text = line.text,
            style = CytTheme.type.bodyMedium,
            color = if (line.state == NarrationState.UPCOMING || line.state == NarrationState.SKIPPED) {
                c.textTertiary
            } else {
                c.textPrimary
            },
            modifier = Modifier.weight(1f),
        )
    }
}
