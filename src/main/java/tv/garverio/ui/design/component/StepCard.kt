/*
 * Renders a bordered card for one step of a flow and a row of dots marking a pager position, both
 * coloured from CytTheme. StepCard picks a border colour from StepState and builds one shared
 * frame modifier. It then either returns early with a compact row for DONE, or lays out
 * illustration, overline, title, body and a trailing slot in a column. PagerDots draws one dot per
 * page and stretches the selected one.
 */
package tv.garverio.ui.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytTheme

/**
 * Card for a single step of a flow, drawn on neutral surfaces. A DONE step collapses to a
 * compact row.
 *
 * @param illustration optional content shown centred above the text.
 */
@Composable
fun StepCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    overline: String? = null,
    state: StepState = StepState.CURRENT,
    illustration: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = CytTheme.colors
    val shape = CytTheme.shapes.medium
    // Only UPCOMING gets no border, CURRENT gets the stronger outline, and DONE and STOPPED share
    // the rim colour.
    val edge = when (state) {
        StepState.DONE -> c.rim
        StepState.CURRENT -> c.outlineStrong
        StepState.UPCOMING -> null
        StepState.STOPPED -> c.rim
    }
    // Neutral chrome shared by every state; `edge` only adds the border.
    val frame = modifier
        .fillMaxWidth()
        .background(c.surface2, shape)
        .then(
            if (edge != null) Modifier.border(1.dp, edge, shape) else Modifier,
        )

    // The DONE branch returns early, so illustration, overline and body are never drawn for a
    // finished step; only the check icon, title and trailing slot appear.
    if (state == StepState.DONE) {
        // Compact row once the step is done.
        Row(
            modifier = frame.padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so the title text is what accessibility
            // services read for this row.
            CytIcon(CytIcons.Check, contentDescription = null, tint = c.success)
            // weight(1f) gives the title all the width left after the icon, which pushes the
            // trailing content to the end of the row.
            Text(
                text = title,
                style = CytTheme.type.titleMedium,
                color = c.textSecondary,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            trailing?.invoke()
        }
        return
    }

    // Only UPCOMING dims both texts to the tertiary colour; CURRENT and STOPPED keep the primary
    // title and secondary body.
    val titleColor = if (state == StepState.UPCOMING) c.textTertiary else c.textPrimary
    val bodyColor = if (state == StepState.UPCOMING) c.textTertiary else c.textSecondary
    Column(modifier = frame.padding(20.dp)) {
        if (illustration != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                illustration()
            }
        }
        // Top alignment keeps the trailing content level with the top of the text block even when
        // the body wraps to several lines.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                if (overline != null) {
                    Overline(
                        text = overline,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
                Text(text = title, style = CytTheme.type.titleLarge, color = titleColor)
                Text(
                    text = body,
                    style = CytTheme.type.bodyMedium,
                    color = bodyColor,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            when {
                // A trailing slot takes precedence, so a STOPPED card that is given trailing
                // content shows no stop icon; CURRENT and UPCOMING with no trailing content show
                // nothing here.
                trailing != null -> trailing()
                state == StepState.STOPPED -> CytIcon(
                    icon = CytIcons.Stopped,
                    contentDescription = null,
                    tint = c.textTertiary,
                    size = 24.dp,
                )
            }
        }
    }
}

/** Passive pager position indicator. */
@Composable
fun PagerDots(
    count: Int,
    selected: Int,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    // A content description is only set when `description` is given.
    val c = CytTheme.colors
    val describeMod = if (description != null) Modifier.semantics { contentDescription = description } else Modifier
    Row(
        modifier = modifier.then(describeMod),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draws indices 0 to count-1; a count of zero or less gives an empty row, and a selected
        // index outside that range leaves every dot narrow.
        repeat(count) { i ->
            val on = i == selected
            // With count 3 and selected 1, the widths are 6, 16 and 6 dp, plus two 6 dp gaps, for
            // 40 dp in total; CircleShape turns the 16×6 dot into a pill.
            Box(
                modifier = Modifier
                    .size(width = if (on) 16.dp else 6.dp, height = 6.dp)
                    .background(
                        color = if (on) c.textPrimary else c.textTertiary.copy(alpha = 0.6f),
                        shape = CircleShape,
                    ),
            )
        }
    }
}
