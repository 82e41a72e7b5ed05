/*
 * Builds radio-style vertical lists in which a frosted highlight slides behind the selected row.
 * HighlightColumn holds the shared machinery. Each row reports its measured top and height into a
 * state list. An effect snaps or springs the highlight to the selected row's bounds, and static
 * plates are drawn behind the other rows. ChoiceList and ThemePicker turn a key or id into an
 * index and supply the row content. themeSwatch maps a theme id to colours that ThemeSwatch paints
 * as a gradient backdrop with four small tiles.
 */
package tv.garverio.ui.design.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.ui.design.theme.CytMotion
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.coroutineScope
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.glass
import kotlin.math.roundToInt

/** Moves the selection highlight to [t]: the first value is its y offset, the second its
 *  height. Both animations run in parallel in the caller's scope. */
private fun CoroutineScope.animateHighlight(
    pos: Animatable<Offset, AnimationVector2D>,
    t: Pair<Float, Float>,
    height: Animatable<Float, AnimationVector1D>,
) {
    // Each launch returns at once, so this function does not wait for either animation; the
    // receiver scope owns both jobs.
    launch { pos.animateTo(Offset(0f, t.first), CytMotion.highlight) }
    launch { height.animateTo(t.second, CytMotion.highlightFloat) }
}

/**
 * A vertical list that draws the shared sliding focus highlight behind whichever row is active. Used
 * by [ChoiceList] and [ThemePicker]; call sites supply the row content, this component provides the
 * highlight.
 */
@Composable
fun HighlightColumn(
    count: Int,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    gap: Dp = 10.dp,
    row: @Composable (index: Int, focused: Boolean) -> Unit,
) {
    // When reduced motion is on, the highlight snaps instead of springing and plate fades take 0
    // ms.
    val reduced = CytTheme.reducedMotion

    // Holds one (top y, height) pair in pixels per row, filled in by onPlaced. Until a row is
    // placed its entry stays null. A new count recreates the list as all nulls, e.g. count 3 gives
    // [null, null, null].
    val bounds = remember(count) { mutableStateListOf<Pair<Float, Float>?>().apply { repeat(count) { add(null) } } }
    // Only the y component is ever set; x is always 0 because the highlight spans the full width.
    val highlightTop = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val highlightHeight = remember { Animatable(0f) }
    // Stays false until the first snap. Until then the highlight is not drawn and the next move
    // snaps instead of sliding.
    var positioned by remember { mutableStateOf(false) }

    // Null when selectedIndex is out of range, such as -1 from indexOfFirst, or when that row has
    // not been placed yet; getOrNull avoids an index exception.
    val target = bounds.getOrNull(selectedIndex)
    // Runs again when the selection, its measured bounds or the reduced flag changes. A restart
    // cancels any running spring, and the new one continues from the current value.
    LaunchedEffect(selectedIndex, target, reduced) {
        // With no target the highlight keeps its last position and height.
        val t = target ?: return@LaunchedEffect
        // The first placement always snaps, so the highlight never slides in from y 0 with zero
        // height.
        if (positioned && !reduced) {
            // coroutineScope waits until both springs finish, and cancelling the effect cancels
            // both.
            coroutineScope {
                launch {
                    highlightTop.animateTo(Offset(0f, t.first),
                        spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow))
                }
                launch {
                    highlightHeight.animateTo(t.second,
                        spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow))
                }
            }
        } else {
            // Both snaps finish before positioned turns true. The highlight box is therefore first
            // drawn with correct values rather than at zero.
            highlightTop.snapTo(Offset(0f, t.first))
            highlightHeight.snapTo(t.second)
            positioned = true
        }
    }

    // Converts the pixel heights stored in bounds into Dp for the height modifiers.
    val density = LocalDensity.current

    // Every measured row gets a static plate that fades out while that row is selected; the frosted
    // highlight above the plates moves to the active row.
    val c = CytTheme.colors
    val rowShape = CytTheme.shapes.row
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // key(i) ties each plate's fade state to its row index across recompositions.
        repeat(count) { i ->
            key(i) {
                // The selected row's plate fades to 0 so that only the glass highlight shows
                // behind it. With no selection (-1) every plate stays at 1.
                val plateOpacity by animateFloatAsState(
                    targetValue = if (i == selectedIndex) 0f else 1f,   // the active row's plate hides
                    animationSpec = tween(durationMillis = if (reduced) 0 else 200),
                    label = "plate",
                )
                // Plates appear only for rows whose bounds have been reported.
                val b = bounds[i]
                if (b != null) {
                    // The row bounds are relative to the Column, which sits at this Box's top-left
                    // corner. They can therefore be reused directly as offsets here.
                    Box(
                        modifier = Modifier
                            .offset { IntOffset(0, b.first.roundToInt()) }
                            .fillMaxWidth()
                            .height(with(density) { b.second.toDp() })
                            .graphicsLayer { alpha = plateOpacity }
                            .background(c.surface1, rowShape)
                            .border(Dp(1f), c.outline, rowShape),
                    )
                }
            }
        }
        // Drawn after the plates and before the Column. It therefore sits above the plates and
        // below the row content.
        if (positioned && selectedIndex in 0 until count) {
            // The offset lambda reads the animated y during placement. Each frame of the slide
            // then moves the box without recomposing for the offset.
            Box(
                modifier = Modifier
                    .offset { IntOffset(0, highlightTop.value.y.roundToInt()) }
                    .fillMaxWidth()
                    .height(with(density) { highlightHeight.value.toDp() })
                    .glass(CytTheme.shapes.row, CytTheme.highlight),
            )
        }

        // selectableGroup gathers the rows' radio semantics into one group. Because of spacedBy,
        // each row's y includes the gaps above it.
        Column(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            // Example: rows 150 px tall with a 10 dp gap at density 2 (20 px) report row 0 as (0,
            // 150) and row 1 as (170, 150). Each report writes state, which updates the plates and
            // the highlight target.
            repeat(count) { i ->
                Box(
                    modifier = Modifier.fillMaxWidth().onPlaced { coords ->
                        bounds[i] = coords.positionInParent().y to coords.size.height.toFloat()
                    },
                ) { row(i, i == selectedIndex) }
            }
        }
    }
}

/** A vertical list of full-width rows (monochrome icon tile + title + optional subtitle, check on the
 *  chosen one). */
@Composable
fun ChoiceList(
    options: List<ChoiceOption>,
    selectedKey: String?,
    onSelect: (ChoiceOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    // indexOfFirst returns -1 when selectedKey is null or matches nothing, and then no highlight
    // is drawn. With duplicate keys, only the first matching option counts as selected.
    HighlightColumn(options.size, options.indexOfFirst { it.key == selectedKey }, modifier) { i, selected ->
        val option = options[i]
        ChoiceRow(option = option, selected = selected, onClick = { onSelect(option) })
    }
}

/** A single row: an icon tile, the title (and optional subtitle), and a check mark when [selected]. */
@Composable
private fun ChoiceRow(option: ChoiceOption, selected: Boolean, onClick: () -> Unit) {
    val c = CytTheme.colors
    val shapes = CytTheme.shapes
    val reduced = CytTheme.reducedMotion

    // The title colour cross-fades over 200 ms, or switches at once under reduced motion.
    val titleColor by animateColorAsState(
        targetValue = if (selected) c.textPrimary else c.textSecondary,
        animationSpec = tween(durationMillis = if (reduced) 0 else 200),
        label = "choiceTitle",
    )

    // clip comes before selectable, so the press indication follows the row shape. padding comes
    // after it, so the whole padded area is clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .clip(shapes.row)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon no tile is drawn, and the title starts at the left padding.
        if (option.icon != null) {
            // Monochrome icon tile; brighter on the chosen row.
            IconTile(
                icon = option.icon,
                tint = if (selected) c.textPrimary else c.textSecondary,
                fill = if (selected) c.textPrimary.copy(alpha = 0.10f) else c.surface3,
            )
        }
        // weight(1f) takes the leftover width, which pushes the check mark to the right edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(text = option.title, style = CytTheme.type.titleMedium, color = titleColor)
            if (option.subtitle != null) {
                Text(
                    text = option.subtitle,
                    style = CytTheme.type.bodySmall,
                    color = if (selected) c.textSecondary else c.textTertiary,
                )
            }
        }
        // The check is decorative (null description); selectable already exposes the selected
        // state.
        if (selected) {
            CytIcon(icon = CytIcons.Check, tint = c.textPrimary, contentDescription = null)
        }
    }
}

/**
 * The swatch colours for a theme id: [background, glow, tile colours…]. Unknown ids get the default set.
 */
fun themeSwatch(id: String): List<Color> = when (id) {
    "aurora" -> listOf(Color(0xFF041018), Color(0xFF1FA597), Color(0xFF0B5E57), Color(0xFF1D4FBF))
    "six-columns" -> listOf(Color.Black, Color(0xFFB9C2CC), Color(0xFF3B3B40), Color(0xFF76767D))
    else -> listOf(Color.Black, Color(0xFF5B6CFF), Color(0xFF2A2A2E), Color(0xFF3A86E8))
}

/** A theme picker — [options] from data, one row each (swatch + name + description, check when
 *  active). The rows are radio buttons in a [HighlightColumn], wrapped in [Guarded]. */
@Composable
fun ThemePicker(
    options: List<ThemeOption>,
    selectedId: String?,
    onSelect: (ThemeOption) -> Unit,
    modifier: Modifier = Modifier,
    guardObscured: Boolean = false,
) {
    // -1 when selectedId is null or unknown, which leaves every row unhighlighted.
    val selectedIndex = options.indexOfFirst { it.id == selectedId }
    // Guarded gets the caller's modifier and the guardObscured flag. It hands back outer, applied
    // to the column, and guard, which each row chains after selectable.
    Guarded(modifier, guardObscured) { outer, guard ->
        HighlightColumn(options.size, selectedIndex, outer) { i, selected ->
            val option = options[i]
            val c = CytTheme.colors
            val shapes = CytTheme.shapes
            // guard comes after selectable and before padding, so it covers the full clickable
            // row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 72.dp)
                    .clip(shapes.row)
                    .selectable(selected = selected, role = Role.RadioButton, onClick = { onSelect(option) })
                    .then(guard)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The swatch is painted from the option's own colour list, not from themeSwatch.
                ThemeSwatch(option.swatch)
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        text = option.name,
                        style = CytTheme.type.titleMedium,
                        color = if (selected) c.textPrimary else c.textSecondary,
                    )
                    Text(
                        text = option.description,
                        style = CytTheme.type.bodySmall,
                        color = if (selected) c.textSecondary else c.textTertiary,
                    )
                }
                // The check is decorative; the radio semantics carry the selected state.
                if (selected) CytIcon(icon = CytIcons.Check, tint = c.textPrimary, contentDescription = null)
            }
        }
    }
}

/** A small tile painted with the theme's own colours: a radial glow (`colors[1]`) over the background
 *  (`colors[0]`), and four small tiles cycling through the remaining colours. */
@Composable
private fun ThemeSwatch(colors: List<Color>) {
    // getOrElse fallbacks let a short or empty list still render a backdrop and glow.
    val bg = colors.getOrElse(0) { Color.Black }
    val blob = colors.getOrElse(1) { Color(0xFF5B6CFF) }
    // Colours after the first two feed the tiles. An empty remainder falls back to a single tile
    // colour.
    val tiles = colors.drop(2).ifEmpty { listOf(Color(0xFF2A2A2E)) }
    // The glow colour at partial alpha, centred near the top-left corner, fading into the background.
    val backdrop = Brush.radialGradient(
        colors = listOf(blob.copy(alpha = 0.55f), bg),
        center = Offset(18f, 14f),
        radius = 140f,
    )
    // The border follows the same small shape as the clip, so the outline matches the clipped
    // corners.
    Box(
        modifier = Modifier
            .size(width = 64.dp, height = 40.dp)
            .clip(CytTheme.shapes.small)
            .background(backdrop)
            .border(1.dp, Color.White.copy(alpha = 0.18f), CytTheme.shapes.small),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            modifier = Modifier.padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // i % tiles.size cycles the tile colours. With two colours the four tiles alternate
            // c0, c1, c0, c1; with one colour all four match.
            repeat(4) { i ->
                Box(
                    modifier = Modifier
                        .size(width = 11.dp, height = 8.dp)
                        .background(tiles[i % tiles.size], RoundedCornerShape(2.dp)),
                )
            }
        }
    }
}
