/*
 * Draws two themed surfaces: a stop card for the point where a flow halts, and a full-width banner
 * whose tone sets its colors and default icon. Both read colors, shapes and type from CytTheme
 * when composed and build one column or row. Optional parts such as the busy line, the actions,
 * the details link and the banner action are composed only when their text is non-null. The
 * plain-text Banner overload wraps its string in an AnnotatedString and passes every other
 * argument on unchanged.
 */
package tv.garverio.ui.design.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytTheme

/**
 * WARNING and DANGER map to the same icon, so in Banner the two are told apart only by their
 * container colors; callers can still pass icon = null to Banner to show no icon at all.
 */
fun defaultBannerIcon(tone: BannerTone): ImageVector = when (tone) {
    BannerTone.SUCCESS -> CytIcons.Check
    BannerTone.WARNING -> CytIcons.Warning
    BannerTone.DANGER -> CytIcons.Warning
    BannerTone.NEUTRAL -> CytIcons.Stopped
    BannerTone.INFO -> CytIcons.Info
}

/**
 * Card shown where a flow stops: status icon, title, body, an optional busy line,
 * up to three actions and an optional details link. Actions are only shown when at
 * least one of their labels is set. [tertiaryLabel] is rendered as a destructive action.
 */
@Composable
fun StopCard(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = CytIcons.Stopped,
    primaryLabel: String? = null,
    onPrimary: () -> Unit = {},
    secondaryLabel: String? = null,
    onSecondary: () -> Unit = {},
    tertiaryLabel: String? = null,
    onTertiary: () -> Unit = {},
    detailsLabel: String? = null,
    onDetails: () -> Unit = {},
    busyText: String? = null,
    // The primary action is guarded by default; the others are not.
    primaryGuarded: Boolean = true,
    secondaryGuarded: Boolean = false,
    tertiaryGuarded: Boolean = false,
) {
    val c = CytTheme.colors
    val shape = CytTheme.shapes.medium
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(c.surface2, shape)
            .border(1.dp, c.rim, shape)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        CytIcon(icon, null, tint = c.textTertiary, size = 24.dp)
        // Marking the title as a heading lets screen-reader users jump straight to each card by
        // its title.
        Text(
            title,
            style = CytTheme.type.titleLarge,
            color = c.textPrimary,
            modifier = Modifier
                .padding(top = 12.dp)
                .semantics { heading() },
        )
        Text(
            body,
            style = CytTheme.type.bodyMedium,
            color = c.textSecondary,
            modifier = Modifier.padding(top = 8.dp),
        )
        if (busyText != null) {
            // mergeDescendants makes the spinner and the text one accessibility node, and the
            // polite live region announces changes to busyText without cutting off speech already
            // in progress.
            Row(
                modifier = Modifier
                    .padding(top = 14.dp)
                    .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Busy state: spinner next to a politely announced text
                Spinner()
                Text(busyText, style = CytTheme.type.bodyMedium, color = c.textPrimary)
            }
        }
        // The whole action group, including its 20dp top gap, is skipped when all three labels are
        // null, so a card without actions leaves no empty space.
        if (primaryLabel != null || secondaryLabel != null || tertiaryLabel != null) {
            ActionColumn(modifier = Modifier.padding(top = 20.dp)) {
                // Each button is composed on its own condition and always in this order; for
                // example, only tertiaryLabel set gives a single destructive button with no
                // primary above it.
                if (primaryLabel != null) PrimaryButton(primaryLabel, onPrimary, guardObscured = primaryGuarded)
                if (secondaryLabel != null) SecondaryButton(secondaryLabel, onSecondary, guardObscured = secondaryGuarded)
                if (tertiaryLabel != null) TertiaryButton(tertiaryLabel, onTertiary, destructive = true, guardObscured = tertiaryGuarded)
            }
        }
        // The details link sits outside ActionColumn and is centered, so it shows even when no
        // actions do.
        if (detailsLabel != null) {
            TertiaryButton(
                detailsLabel,
                onDetails,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .align(Alignment.CenterHorizontally),
            )
        }
    }
}

/**
 * Full-width informational box.
 */
@Composable
fun Banner(
    text: AnnotatedString,
    tone: BannerTone,
    modifier: Modifier = Modifier,
    icon: ImageVector? = defaultBannerIcon(tone),
    actionLabel: String? = null,
    onAction: () -> Unit = {},
    guardAction: Boolean = false,
) {
    val c = CytTheme.colors
    val shape = CytTheme.shapes.row
    // The three container tones need no rim because their fill already sets them apart; NEUTRAL
    // and INFO get a 1dp outline and differ only in fill, surface2 versus surface1.
    val (fill, fg, rim) = when (tone) {
        BannerTone.SUCCESS -> Triple(c.successContainer, c.onSuccessContainer, null)
        BannerTone.WARNING -> Triple(c.warningContainer, c.onWarningContainer, null)
        BannerTone.DANGER -> Triple(c.dangerContainer, c.onDangerContainer, null)
        BannerTone.NEUTRAL -> Triple(c.surface2, c.textSecondary, c.outline)
        BannerTone.INFO -> Triple(c.surface1, c.textSecondary, c.outline)
    }
    // background comes before padding so the fill covers the padded area, and the border is added
    // through then only when rim is non-null. The empty semantics block with mergeDescendants
    // reads icon, message and action as one node.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(fill, shape)
            .then(if (rim != null) Modifier.border(1.dp, rim, shape) else Modifier)
            .semantics(mergeDescendants = true) { }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (icon != null) CytIcon(icon, null, tint = fg)
        // weight(1f) gives the text column the width left after the icon, so long messages wrap
        // instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(text, style = CytTheme.type.bodyMedium, color = fg)
            // The action text uses the modifier and guard handed to the lambda by Guarded, with
            // the guard chained after clickable. Its 14dp vertical padding enlarges the tap
            // target. NEUTRAL and INFO color it with the accent because their fg is the secondary
            // text color.
            if (actionLabel != null) {
                // Tappable action text below the message
                Guarded(Modifier, guardAction) { m, guard ->
                    Text(
                        actionLabel,
                        style = CytTheme.type.bodyMedium.copy(fontWeight = FontWeight.Medium),
                        color = if (tone == BannerTone.NEUTRAL || tone == BannerTone.INFO) c.accent else fg,
                        modifier = m
                            .clickable(role = Role.Button, onClick = onAction)
                            .then(guard)
                            .padding(vertical = 14.dp),
                    )
                }
            }
        }
    }
}

/** Plain-text banner (converts to [AnnotatedString]). */
@Composable
fun Banner(
    text: String,
    tone: BannerTone,
    modifier: Modifier = Modifier,
    icon: ImageVector? = defaultBannerIcon(tone),
    actionLabel: String? = null,
    onAction: () -> Unit = {},
    guardAction: Boolean = false,
) = Banner(AnnotatedString(text), tone, modifier, icon, actionLabel, onAction, guardAction)
