/*
 * Formats a remaining time as m:ss, draws a ring whose fill tracks the remaining share of a total,
 * and lays out a confirmation screen that pairs scrolling details with a pinned ring and Yes/No
 * buttons. CountdownConfirm passes remainingMs, totalMs and stopped to CountdownRing, which uses
 * formatCountdown for its centred text. The ring only moves when the caller recomposes it with a
 * new remainingMs; between updates a tween carries the fill. Accessibility order is set with
 * traversal indices, and the ring speaks a tiered label instead of its digits.
 */
package tv.garverio.ui.design.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tv.garverio.ui.design.R
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytMotion
import tv.garverio.ui.design.theme.CytTheme

/** Countdown text as m:ss. */
fun formatCountdown(remainingMs: Long): String {
    // Negative input is clamped to zero, and the +999 rounds partial seconds up: 1 ms gives 1 s,
    // 60001 ms gives 61 s.
    val total = ((remainingMs.coerceAtLeast(0) + 999) / 1000).toInt()
    // Minutes are not wrapped into hours, so 3725 s gives "62:05" and 61 s gives "1:01".
    return "%d:%02d".format(total / 60, total % 60)
}

/**
 * The countdown ring. A linear tween of `updateIntervalMs` per tick; RTL mirrors direction.
 * `stopped` = the fill eases to full and freezes there.
 * `updateIntervalMs` = length of each tick's tween (default 1000).
 */
@Composable
fun CountdownRing(
    remainingMs: Long,
    totalMs: Long,
    modifier: Modifier = Modifier,
    stopped: Boolean = false,
    updateIntervalMs: Int = 1000,
) {
    val c = CytTheme.colors
    // The coerceAtLeast(1) keeps a zero or negative total from dividing by zero; for example,
    // 15000 of 60000 ms gives 0.25.
    val target = if (stopped) 1f
    else (remainingMs.toFloat() / totalMs.coerceAtLeast(1)).coerceIn(0f, 1f)
    // Each new target restarts the animation from the current value, so a linear tween as long as
    // one tick makes the fill glide from one update to the next.
    val fraction by animateFloatAsState(
        targetValue = target,
        animationSpec = if (stopped) tween(300,
            easing = CytMotion.emphasizedDecelerate)
        else tween(updateIntervalMs, easing = LinearEasing),
        label = "countdown",
    )
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Unlike formatCountdown this is not clamped, so remainingMs of -5000 gives -4, which still
    // falls into the ten-second tier.
    val secondsLeft = ((remainingMs + 999) / 1000).toInt()
    // Tiered spoken label, fired as a polite live-region announcement.
    val spoken = when {
        // Tiers are checked from smallest up, so 25 s selects the 30 tier and 45 s the 60 tier;
        // anything above 60 s uses the label built from the formatted total.
        secondsLeft <= 10 -> stringResource(R.string.cyt_countdown_10)
        secondsLeft <= 30 -> stringResource(R.string.cyt_countdown_30)
        secondsLeft <= 60 -> stringResource(R.string.cyt_countdown_60)
        else -> stringResource(R.string.cyt_countdown_left, formatCountdown(totalMs))
    }
    val time = formatCountdown(remainingMs)
    // dp sizes scale with font-size above 1.0 (cap ×1.6).
    val scale = LocalDensity.current.fontScale.coerceIn(1f, 1.6f)
    val ringSize = 64.dp * scale
    Box(
        modifier = modifier.size(ringSize).semantics(mergeDescendants = false) {
            liveRegion = LiveRegionMode.Polite
            contentDescription = spoken
        },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(ringSize)) {
            val stroke = 5.dp.toPx()
            // The stroke is centred on the arc path, so insetting by half its width plus 1.5dp
            // keeps it inside the canvas; at density 2 that is 5 + 3 = 8 px.
            val inset = stroke / 2f + 1.5.dp.toPx()
            val arc = Size(size.width - inset * 2, size.height - inset * 2)
            // Full-circle track drawn first so the accent arc paints over it.
            drawArc(c.surface3, 0f, 360f, useCenter = false,
                topLeft = Offset(inset, inset), size = arc,
                style = Stroke(width = stroke))
            val sweep = fraction * 360f
            // At zero fraction no accent arc is drawn at all.
            if (sweep > 0f) {
                // -90° starts at twelve o'clock; a positive sweep runs clockwise, and RTL negates
                // it. A fraction of 0.25 ends at three o'clock in LTR and at nine in RTL.
                drawArc(c.accent, startAngle = -90f,
                    sweepAngle = if (rtl) -sweep else sweep, useCenter = false,
                    topLeft = Offset(inset, inset), size = arc,
                    style = Stroke(width = stroke, cap = StrokeCap.Round))
            }
        }
        // Tabular figures keep each digit the same width so the time does not shift as it changes,
        // and the cleared semantics leave only the tiered spoken label for screen readers.
        Text(time, color = c.textPrimary,
            style = CytTheme.type.bodyLarge.copy(fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFeatureSettings = "tnum"),
            modifier = Modifier.clearAndSetSemantics {})
    }
}

/**
 * Countdown confirmation: scrolling content above a pinned ring row and an
 * unweighted action column.
 */
@Composable
fun CountdownConfirm(
    overline: String,
    title: String,
    thumbnail: ImageBitmap?,
    thumbnailDescription: String,
    sentence: String,
    instruction: String,
    liveCheck: String,
    liveCheckPassed: Boolean,
    remainingMs: Long,
    totalMs: Long,
    timeoutSentence: String,
    yesLabel: String,
    noLabel: String,
    onYes: () -> Unit,
    onNo: () -> Unit,
    modifier: Modifier = Modifier,
    stopped: Boolean = false,
    /**
     * Replaces [sentence] when [thumbnail] is null. null = no swap.
     */
    noThumbnailSentence: String? = null,
) {
    val c = CytTheme.colors
    Column(
        // The confirmation is one traversal group.
        modifier.fillMaxSize().semantics(mergeDescendants = false) {
            // Marking the whole screen as a traversal group makes the traversal indices below
            // order nodes across both the scrolling and the pinned parts.
            isTraversalGroup = true
        },
        verticalArrangement = Arrangement.Top,
    ) {
        // Content scrolls; the ring row + buttons stay pinned below.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top) {
        Overline(overline, Modifier.padding(top = 8.dp))
        ScreenTitle(title, Modifier.padding(top = 8.dp)
            .semantics(mergeDescendants = false) { traversalIndex = -3f })
        TvThumbnail(thumbnail, thumbnailDescription,
            Modifier.padding(top = 16.dp))
        // The swap happens only when both the thumbnail is missing and an alternative sentence was
        // given.
        Text(if (thumbnail == null && noThumbnailSentence != null)
            noThumbnailSentence else sentence,
            color = c.textSecondary, style = CytTheme.type.bodyMedium,
            modifier = Modifier.padding(top = 16.dp))
        // The instruction + live check share one ListGroup.
        ListGroup(Modifier.padding(top = 14.dp)) {
            Text(instruction, color = c.textPrimary, style = CytTheme.type.bodyMedium,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp,
                    vertical = 14.dp))
            ListDivider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The icon has no description, so the liveCheck text alone conveys the state; its
                // colour also changes on success.
                if (liveCheckPassed) CytIcon(CytIcons.Check, contentDescription = null,
                    tint = c.success)
                else Spinner()
                Text(liveCheck, color = if (liveCheckPassed) c.onSuccessContainer
                    else c.textSecondary, style = CytTheme.type.bodyMedium)
            }
        }
        // Gives the scrolled content a bottom gap above the pinned row.
        Spacer(Modifier.height(16.dp))
        } // end scrolling content
        // Pinned outside the scroll, the ring keeps its fixed size while the weighted sentence
        // takes the remaining width.
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Uses the default 1000 ms tween, so the fill is smoothest when remainingMs is updated
            // about once a second.
            CountdownRing(remainingMs, totalMs, stopped = stopped)
            Text(timeoutSentence, color = c.textSecondary, style = CytTheme.type.bodySmall,
                modifier = Modifier.weight(1f))
        }
        ActionColumn(Modifier.padding(top = 16.dp, bottom = 16.dp)) {
            // Focus order via traversalIndex: title (-3) → Yes (-2) → No (-1),
            // crossing the scroll ↔ pinned boundary.
            PrimaryButton(yesLabel, onYes,
                Modifier.semantics(mergeDescendants = false) { traversalIndex = -2f })
            // Nodes without an explicit index have index 0, so everything else on the screen is
            // traversed after No.
            SecondaryButton(noLabel, onNo,
                Modifier.semantics(mergeDescendants = false) { traversalIndex = -1f })
        }
    }
}
