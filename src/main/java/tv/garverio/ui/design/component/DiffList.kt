package tv.garverio.ui.design.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.garverio.ui.design.R
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytMotion
import tv.garverio.ui.design.theme.CytTheme

/**
 * A large count next to its headline, announced as one heading. The count animates up from zero unless
 * [animate] is false or reduced motion is on.
 */
@Composable
fun NumeralHeadline(
    count: Int,
    headline: String,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
) {
    val c = CytTheme.colors
    val reduced = CytTheme.reducedMotion
    // Not keyed on count, so a later count change animates from the number on screen rather than
    // restarting at zero. With animation off, the first frame already shows the final count.
    val shown = remember { Animatable(if (animate && !reduced) 0f else count.toFloat()) }
    // Re-runs when count, reduced motion or animate changes. Turning reduced motion on mid-run
    // snaps straight to the target.
    LaunchedEffect(count, reduced, animate) {
        if (animate && !reduced) {
            shown.animateTo(count.toFloat(), tween(700, easing = CytMotion.emphasizedDecelerate))
        } else {
            shown.snapTo(count.toFloat())
        }
    }
    // The spoken label uses the final count, so screen readers never hear the in-between numbers
    // of the animation.
    Row(
        modifier =
            modifier.semantics(mergeDescendants = true) { heading(); contentDescription = "$count $headline" },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // toInt truncates, so during the animation the number shows the whole part, e.g. 41.8
        // shows as 41.
        Text(
            text = shown.value.toInt().toString(),
            style = CytTheme.type.numeral,
            color = c.textPrimary,
        )
        // fill = false lets a long headline wrap within the space left, without pushing the
        // numeral aside.
        Text(
            text = headline,
            style = CytTheme.type.headline,
            color = c.textPrimary,
            modifier = Modifier.weight(1f, fill = false).padding(bottom = 4.dp),
        )
    }
}

/** A read-only plan summary on a RAISED surface: per-category counts and a link row. */
@Composable
fun PlanSummaryCard(
    groups: List<SummaryGroup>,
    seeListLabel: String,
    onSeeList: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ListGroup(modifier, tone = GroupTone.RAISED) {
        // Dividers go only between groups, never above the first.
        groups.forEachIndexed { i, g ->
            if (i > 0) ListDivider()
            ListRow(title = g.name, value = g.count.toString())
        }
        // Separates the last group from the link row.
        ListDivider()
        LinkRow(text = seeListLabel, onClick = onSeeList)
    }
}

/**
 * The per-item status pill. Never color-only: the glyph and label name the state.
 */
@Composable
fun OffKeptPill(
    off: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = CytTheme.colors
    val shape = CytTheme.shapes.pill
    // Off uses neutral surface colors; kept uses tints of the accent.
    val bg = if (off) c.surface3 else c.accent.copy(alpha = 0.14f)
    val border = if (off) c.rim else c.accent.copy(alpha = 0.5f)
    val fg = if (off) c.textPrimary else c.accent
    Row(
        modifier =
            modifier
                .heightIn(min = 32.dp)
                .widthIn(min = 68.dp)
                .background(bg, shape)
                .border(1.dp, border, shape)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        CytIcon(
            icon = if (off) CytIcons.Minus else CytIcons.Check,
            contentDescription = null,
            tint = fg,
            size = 14.dp,
        )
        Text(
            text = stringResource(if (off) R.string.cyt_pill_off else R.string.cyt_pill_kept),
            style = CytTheme.type.labelMedium,
            color = fg,
        )
    }
}

/**
 * One service row: name, description and, optionally, the package name, followed by an off/kept pill.
 * Tapping the row toggles the item when [onToggle] is set and the item is not fixed.
 */
@Composable
fun DiffRow(
    item: DiffItem,
    onToggle: ((DiffItem) -> Unit)?,
    modifier: Modifier = Modifier,
    showPackageName: Boolean = false,
) {
    val c = CytTheme.colors
    val offState = stringResource(R.string.cyt_pill_off)
    val keptState = stringResource(R.string.cyt_pill_kept)
    val actionLabel =
        stringResource(if (item.off) R.string.cyt_action_keep else R.string.cyt_action_switch_off)
    // A row is one control: name, description and state announce together. Toggleable rows also carry
    // the action; fixed rows only announce their state.
    val rowSemantics: Modifier
    when {
        // A fixed item is never clickable, even when onToggle is set. It falls to the next branch.
        onToggle != null && !item.fixed -> {
            rowSemantics =
                Modifier.clickable(role = Role.Button, onClickLabel = actionLabel, onClick = { onToggle(item) })
                    .semantics(mergeDescendants = true) { stateDescription = if (item.off) offState else keptState }
        }
        item.fixed -> {
            rowSemantics =
                Modifier.semantics(mergeDescendants = true) { stateDescription = if (item.off) offState else keptState }
        }
        else -> {
            // No toggle and not fixed: the texts still merge into one node, but no state is
            // announced and no pill is drawn below.
            rowSemantics = Modifier.semantics(mergeDescendants = true) {}
        }
    }
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .then(rowSemantics)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = item.name,
                style = CytTheme.type.titleMedium.copy(fontSize = 16.sp),
                color = c.textPrimary,
            )
            Text(
                text = item.description,
                style = CytTheme.type.bodySmall,
                color = c.textTertiary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (showPackageName && item.packageName != null) {
                // MiddleEllipsis keeps both the start and the end of a long package name visible.
                LtrText(
                    item.packageName,
                    maxLines = 1,
                    overflow = TextOverflow.MiddleEllipsis,
                )
            }
        }
        // The pill shows the state of toggleable and fixed rows; colour, icon and label say it together.
        if (onToggle != null || item.fixed) {
            // The pill's own semantics are cleared so "off"/"kept" is not read a second time after
            // the row's stateDescription.
            OffKeptPill(off = item.off, modifier = Modifier.clearAndSetSemantics {}) // the row owns the state words
        }
    }
}

/**
 * A group heading: the group's title with its off count out of the total, announced as a heading.
 */
@Composable
fun DiffGroupHeader(
    title: String,
    offCount: Int,
    total: Int,
    modifier: Modifier = Modifier,
) {
    // The resource takes the title, the off count and the total, in that order.
    Overline(
        text = stringResource(R.string.cyt_group_count, title, offCount, total),
        modifier = modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp).semantics { heading() },
    )
}

/**
 * One group of the diff: a header (tappable to collapse the group when [onCollapse] is set) and its rows.
 * [visibleCount] limits how many rows of [group] render; the rest are offered through one "show more" row
 * when [onShowMore] is set.
 */
@Composable
fun DiffGroupSection(
    group: DiffGroup,
    onToggle: (DiffItem) -> Unit,
    modifier: Modifier = Modifier,
    showPackageNames: Boolean = false,
    visibleCount: Int = group.items.size,
    onShowMore: (() -> Unit)? = null,
    onCollapse: (() -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth()) {
        if (onCollapse != null) {
            // Tapping the header collapses the group.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = stringResource(R.string.cyt_close_group),
                        onClick = onCollapse,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The header takes the remaining width so the chevron sits at the end.
                DiffGroupHeader(group.title, group.offCount, group.items.size, Modifier.weight(1f).padding(top = 8.dp))
                // Decorative. The clickable row owns the control meaning.
                CytIcon(
                    icon = CytIcons.ChevronUp,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 4.dp, bottom = 8.dp),
                    tint = CytTheme.colors.textTertiary,
                    size = 18.dp,
                )
            }
        } else {
            DiffGroupHeader(group.title, group.offCount, group.items.size)
        }
        // take throws on a negative count, so it is clamped to 0. A count above the list size
        // shows every item.
        val shown = group.items.take(visibleCount.coerceAtLeast(0))
        // Rows fade in with an index-keyed stagger; only the first 8 animate.
        ListGroup {
            shown.forEachIndexed { index, item ->
                if (index > 0) ListDivider()
                // Keyed by item so each row's remembered state, including its fade, stays with
                // that item when the list changes.
                key(item.key) {
                    DiffRow(
                        item,
                        onToggle,
                        modifier = Modifier.listAppear(index),
                        showPackageName = showPackageNames,
                    )
                }
            }
            // For example, 12 items with visibleCount 5 gives more = 7. The first 7 picks the
            // plural form and the second fills the number into the label.
            val more = group.items.size - shown.size
            // Without onShowMore, the hidden rows get no row offering them.
            if (more > 0 && onShowMore != null) {
                ListDivider()
                // The show-more row keeps a 48 dp minimum height.
                LinkRow(
                    text = pluralStringResource(R.plurals.cyt_show_more, more, more),
                    onClick = onShowMore,
                    chevron = false,
                    minHeight = 48.dp,
                )
            }
        }
    }
}

/**
 * Collapsed groups, one tappable row each with the group's title and its off count; tapping a row expands
 * that group.
 */
@Composable
fun CollapsedGroupsCard(groups: List<DiffGroup>, onExpand: (DiffGroup) -> Unit, modifier: Modifier = Modifier) {
    val c = CytTheme.colors
    ListGroup(modifier) {
        groups.forEachIndexed { index, group ->
            if (index > 0) ListDivider()
            Row(
                modifier =
                    Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .clickable(role = Role.Button) { onExpand(group) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = group.title,
                    modifier = Modifier.weight(1f),
                    color = c.textPrimary,
                    style = CytTheme.type.bodyMedium,
                )
                // Tabular figures keep the counts the same width from row to row.
                Text(
                    text = stringResource(R.string.cyt_count_of, group.offCount, group.items.size),
                    color = c.textSecondary,
                    style = CytTheme.type.bodyMedium.copy(fontFeatureSettings = "tnum"),
                )
                // Decorative; the clickable row carries the expand action.
                CytIcon(icon = CytIcons.ChevronDown, contentDescription = null, tint = c.textTertiary, size = 18.dp)
            }
        }
    }
}

/**
 * A protected group: a heading with a "why" button above read-only rows.
 */
@Composable
fun ProtectedGroupSection(
    title: String,
    items: List<DiffItem>,
    onWhy: () -> Unit,
    modifier: Modifier = Modifier,
    showPackageNames: Boolean = false,
) {
    CytTheme.colors
    Column(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Overline(
                text = title,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            TertiaryButton(text = stringResource(R.string.cyt_why), onClick = onWhy)
        }
        ListGroup {
            items.forEachIndexed { index, item ->
                if (index > 0) ListDivider()
                // With no onToggle, a fixed item shows its pill and state. Any other item shows
                // neither.
                DiffRow(item, onToggle = null, showPackageName = showPackageNames)
            }
        }
    }
}

/**
 * 160 ms fade, index-keyed stagger of 24 ms. Reduce-Motion -> no alpha change AND no stagger delay:
 * content appears instantly.
 * The stagger caps at 8 items so a long list reveals promptly rather than cascading for seconds.
 */
@Composable
fun Modifier.listAppear(index: Int): Modifier {
    val reduced = CytTheme.reducedMotion
    // Rows from index 8 on, and every row under reduced motion, return unchanged, so they show at
    // full opacity at once.
    if (reduced || index >= 8) return this
    val a = remember { Animatable(0f) }
    // Keyed on Unit, so the fade runs once when the row enters composition and is not replayed on
    // recomposition. Row 7 waits 7 × 24 = 168 ms and is fully shown at 328 ms.
    LaunchedEffect(Unit) { a.animateTo(1f, tween(160, delayMillis = index * 24)) }
    return graphicsLayer {
        // The value is read inside the layer block, so each animation frame updates only the layer
        // and does not recompose the row.
        alpha = a.value
        // Apply the alpha to each draw call instead of rendering into an offscreen layer.
        compositingStrategy = CompositingStrategy.ModulateAlpha
    }
}
