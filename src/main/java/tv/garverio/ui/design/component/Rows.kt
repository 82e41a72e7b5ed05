package tv.garverio.ui.design.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.sp

import kotlin.math.max

import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytTheme

// Settings rows, switch row, selection pieces, chips and lines built on the
// theme tokens.

/** Grouped container: one clipped surface with a 1dp rim and token corner. */
@Composable
fun ListGroup(
    modifier: Modifier = Modifier,
    tone: GroupTone = GroupTone.LOW,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = CytTheme.colors
    val shape = CytTheme.shapes.medium
    // Every tone other than LOW takes the surface2 fill and rim colour.
    val fill = if (tone == GroupTone.LOW) c.surface1 else c.surface2
    val rim = if (tone == GroupTone.LOW) c.outline else c.rim
    // Clip comes first, so child rows' fills and ripples stay inside the rounded corners. The rim
    // is drawn after the content, so child fills do not hide it.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(fill, shape)
            .border(1.dp, rim, shape),
        content = content,
    )
}

/** Title with optional subtitle, value, leading/trailing slots and chevron;
 *  at least 56dp tall, clickable when [onClick] is set. */
@Composable
fun ListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    subtitleColor: Color = CytTheme.colors.textTertiary,
    value: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    chevron: Boolean = onClick != null && trailing == null,
    titleColor: Color = CytTheme.colors.textPrimary,
    /** Keeps the full title style instead of the lighter 16sp normal weight. */
    emphasised: Boolean = false,
) {
    val c = CytTheme.colors
    // Clickable is applied before padding, so the whole row, padding included, takes the tap.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(
                if (onClick != null) Modifier.clickable(
                    role = Role.Button,
                    onClick = onClick,
                ) else Modifier,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The default style keeps the titleMedium family but drops to 16sp normal weight. This
            // matches the DockRow title.
            val titleStyle = if (emphasised) {
                CytTheme.type.titleMedium
            } else {
                CytTheme.type.titleMedium.copy(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                )
            }
            Text(title, color = titleColor, style = titleStyle)
            if (subtitle != null) Text(subtitle, color = subtitleColor, style = CytTheme.type.bodySmall)
        }
        if (value != null) {
            // tabular figures so values line up across rows
            Text(
                text = value,
                color = c.textPrimary,
                style = CytTheme.type.bodyMedium.copy(
                    fontSize = 15.sp,
                    fontFeatureSettings = "tnum",
                ),
            )
        }
        trailing?.invoke()
        // By default the chevron shows only when the row is clickable and no trailing slot is
        // given. A caller can still force it either way.
        if (chevron) CytIcon(CytIcons.ChevronForward, contentDescription = null, tint = c.textTertiary, size = 18.dp)
    }
}

/** Standalone tappable text link: accent text, left-aligned, optional
 *  trailing chevron, no fill or border; role=Button so accessibility
 *  services treat it as an action. */
@Composable
fun LinkRow(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    chevron: Boolean = true,
    minHeight: Dp = 48.dp,
) {
    val c = CytTheme.colors
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the text all remaining width, which pins the chevron to the end and lets
        // long text wrap.
        Text(
            text,
            Modifier.weight(1f),
            color = c.accent,
            style = CytTheme.type.bodyMedium.copy(fontWeight = FontWeight.Medium),
        )
        if (chevron) CytIcon(CytIcons.ChevronForward, contentDescription = null, tint = c.accent, size = 18.dp)
    }
}

/** Token-tuned M3 switch: accent track with a bg-coloured thumb when on;
 *  surface3 track with a tertiary border and thumb when off. */
@Composable
fun CytSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = CytTheme.colors
    // A null onCheckedChange makes the switch display-only, which SwitchRow relies on. Disabled
    // colours are not set here, so they come from SwitchDefaults.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = c.bg,
            checkedTrackColor = c.accent,
            checkedBorderColor = c.accent,
            uncheckedThumbColor = c.textTertiary,
            uncheckedTrackColor = c.surface3,
            uncheckedBorderColor = c.textTertiary,
        ),
    )
}

/** Switch row: the whole row is the toggle (role=Switch); the switch itself
 *  is decorative. A [warning] subtitle uses the warning colour. */
@Composable
fun SwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    warning: Boolean = false,
    enabled: Boolean = true,
) {
    val c = CytTheme.colors
    // Toggleable sits before padding, so the whole padded row flips the value. The row reports the
    // checked state to accessibility services.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight keeps the switch at the end and lets long titles and subtitles wrap instead of
        // pushing it off.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(title, color = c.textPrimary, style = CytTheme.type.bodyLarge)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = if (warning) c.warning else c.textTertiary,
                    style = CytTheme.type.bodySmall,
                )
            }
        }
        // The row handles the toggle, so the switch has no handler and is
        // hidden from semantics.
        CytSwitch(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.clearAndSetSemantics { },
            enabled = enabled,
        )
    }
}

/** 40dp tile with a centred 22dp icon on a token fill. */
@Composable
fun IconTile(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = CytTheme.colors.textPrimary,
    fill: Color = CytTheme.colors.surface3,
) {
    // The fill takes the shape but nothing is clipped, so only the background is rounded.
    Box(
        modifier
            .size(40.dp)
            .background(fill, CytTheme.shapes.small),
        contentAlignment = Alignment.Center,
    ) {
        CytIcon(icon, contentDescription = null, tint = tint, size = 22.dp)
    }
}

/** App tile: the [icon] bitmap cropped into a rounded square, or the first
 *  letter of [name] when there is no icon. Hidden from accessibility. */
@Composable
fun AppTile(
    name: String,
    modifier: Modifier = Modifier,
    icon: ImageBitmap? = null,
    size: Dp = 40.dp,
) {
    val c = CytTheme.colors
    // Clipping before the background and image rounds both the fill and the cropped bitmap.
    Box(
        modifier
            .size(size)
            .clip(CytTheme.shapes.small)
            .background(c.surface3)
            // decorative: nothing is announced for the tile
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        if (icon != null) {
            // The image is sized to the tile and cropped to fill it, so non-square icons lose
            // their edges rather than leaving bars.
            Image(
                bitmap = icon,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else {
            // fallback: upper-cased first letter of the name, or "?"
            val initial = name.trim().firstOrNull()?.toString()
                ?.toUpperCase(Locale.current) ?: "?"
            // A blank or whitespace-only name also shows "?". Upper-casing follows the current
            // locale.
            Text(
                initial,
                color = c.textSecondary,
                style = CytTheme.type.titleMedium,
            )
        }
    }
}

/** Row with the leading [tile] and [name] on the first line and optional
 *  [controls] on a second line, starting at the same inset as the name.
 *  The whole row is clickable when [onClick] is set. */
@Composable
fun DockRow(
    name: String,
    modifier: Modifier = Modifier,
    tile: @Composable () -> Unit = { AppTile(name = name) },
    onClick: (() -> Unit)? = null,
    controls: (@Composable () -> Unit)? = null,
) {
    val c = CytTheme.colors
    // The policy reads only measurables and constraints, never composition state, so keyless
    // remember is enough. Capturing colours or slots here would freeze them at first composition.
    val measurePolicy = remember {
        MultiContentMeasurePolicy { measurables, constraints ->
            val (tileMeasurables, titleMeasurables, controlsMeasurables) = measurables
            // fillMaxWidth and heightIn pass a minimum down. Dropping the minimums keeps the tile
            // and text at their own size instead of stretching them to the row.
            val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            val tilePlaceables = tileMeasurables.map { it.measure(looseConstraints) }
            val tileWidth = tilePlaceables.maxOfOrNull { it.width } ?: 0
            val tileHeight = tilePlaceables.maxOfOrNull { it.height } ?: 0
            // title and controls share the inset right of the tile
            val textConstraints = looseConstraints.offset(horizontal = -tileWidth)
            val titlePlaceables = titleMeasurables.map { it.measure(textConstraints) }
            val titleWidth = titlePlaceables.maxOfOrNull { it.width } ?: 0
            val titleHeight = titlePlaceables.maxOfOrNull { it.height } ?: 0
            val controlsPlaceables = controlsMeasurables.map { it.measure(textConstraints) }
            val controlsWidth = controlsPlaceables.maxOfOrNull { it.width } ?: 0
            val controlsHeight = controlsPlaceables.maxOfOrNull { it.height } ?: 0

            // The first line is as tall as the taller of tile and title.
            val firstLineHeight = max(tileHeight, titleHeight)
            // The incoming bounds win. Under fillMaxWidth the row takes the full inner width
            // whatever the content measures.
            val width = (tileWidth + max(titleWidth, controlsWidth))
                .coerceIn(constraints.minWidth, constraints.maxWidth)
            // heightIn(min = 56dp) minus 8dp padding top and bottom leaves a 40dp inner minimum. A
            // 40dp tile alone already fills it.
            val height = (firstLineHeight + controlsHeight)
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            // without controls the first line is centred in the row
            val firstLineTop = if (controlsPlaceables.isEmpty()) (height - firstLineHeight) / 2 else 0

            layout(width, height) {
                tilePlaceables.forEach {
                    // Each tile is centred vertically within the first line, not the whole row.
                    it.placeRelative(0, firstLineTop + (firstLineHeight - it.height) / 2)
                }
                titlePlaceables.forEach {
                    it.placeRelative(tileWidth, firstLineTop + (firstLineHeight - it.height) / 2)
                }
                controlsPlaceables.forEach {
                    // Controls start directly under the first line at the title's inset.
                    // placeRelative mirrors both in right-to-left layouts.
                    it.placeRelative(tileWidth, firstLineHeight)
                }
            }
        }
    }
    // A null controls slot emits nothing, so controlsMeasurables is empty and the centring branch
    // applies.
    Layout(
        contents = listOf(
            tile,
            {
                Text(
                    text = name,
                    color = c.textPrimary,
                    style = CytTheme.type.titleMedium.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                    ),
                )
            },
            { if (controls != null) controls() },
        ),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(
                if (onClick != null) {
                    // Clickable sits before padding, so the padded area is part of the touch
                    // target and ripple.
                    Modifier.clickable(
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        measurePolicy = measurePolicy,
    )
}

/** Summary text with a trailing tertiary action button on one line. */
@Composable
fun TextActionRow(
    text: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = CytTheme.colors
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight lets the text wrap in the remaining width while the button keeps its own size at
        // the end.
        Text(text, Modifier.weight(1f), color = c.textSecondary, style = CytTheme.type.bodyMedium)
        TertiaryButton(actionLabel, onAction)
    }
}

/** Secondary-coloured info line with a leading icon (shield by default). */
@Composable
fun SafetyLine(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = CytIcons.Shield,
) {
    val c = CytTheme.colors
    // Top alignment keeps the icon level with the first line when the text wraps.
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        CytIcon(icon, contentDescription = null, tint = c.textSecondary)
        Text(text, Modifier.weight(1f), color = c.textSecondary, style = CytTheme.type.bodyMedium)
    }
}

/** Checklist line: DONE shows a check (success colour, primary when
 *  emphasised), NONE a hollow circle, PENDING a spinner. All three use the
 *  same 20dp slot, so the text never shifts when the state changes. */
@Composable
fun CheckLine(
    text: String,
    modifier: Modifier = Modifier,
    state: CheckState = CheckState.DONE,
    emphasised: Boolean = false,
) {
    val c = CytTheme.colors
    // Top alignment keeps the status slot beside the first line of wrapped text.
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // DONE with emphasised uses the primary text colour instead of success, matching the
            // emphasised text colour.
            when (state) {
                CheckState.DONE -> CytIcon(
                    CytIcons.Check,
                    contentDescription = null,
                    tint = if (emphasised) c.textPrimary else c.success,
                )
                CheckState.NONE -> CytIcon(CytIcons.Circle, contentDescription = null, tint = c.textTertiary)
                CheckState.PENDING -> Spinner()
            }
        }
        Text(
            text,
            Modifier.weight(1f),
            color = if (emphasised) c.textPrimary else c.textSecondary,
            style = CytTheme.type.bodyMedium,
        )
    }
}

/** Pill-shaped info chip: surface2 fill, 1dp rim, at least 28dp tall,
 *  optional leading icon. */
@Composable
fun InfoChip(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    val c = CytTheme.colors
    val shape = CytTheme.shapes.pill
    // Background and border come before padding, so the pill surrounds the padding. Without
    // fillMaxWidth the chip wraps its content.
    Row(
        modifier
            .heightIn(min = 28.dp)
            .background(c.surface2, shape)
            .border(1.dp, c.rim, shape)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) CytIcon(icon, contentDescription = null, tint = c.textSecondary, size = 14.dp)
        Text(
            text,
            color = c.textSecondary,
            style = CytTheme.type.bodySmall.copy(fontWeight = FontWeight.Medium),
        )
    }
}
