package tv.garverio.ui.design.component

import android.os.Build
import android.view.MotionEvent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import tv.garverio.ui.design.R
import tv.garverio.ui.design.theme.CytMotion
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.glass
import tv.garverio.ui.design.theme.pressScale

/**
 * How long [Guarded] keeps its hint on screen after the last rejected
 * obscured touch.
 */
const val OBSCURED_HINT_MS = 6_000L

/**
 * Consumes every touch event that the system flags as obscured by another
 * window. [onRejected] runs for each rejected down event.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.rejectObscuredTouches(onRejected: () -> Unit = {}): Modifier =
    pointerInteropFilter { e ->
        val obscured = isObscured(e)
        if (obscured && e.actionMasked == MotionEvent.ACTION_DOWN) onRejected()
        // Only the down event triggers onRejected, so one rejected gesture counts once rather than
        // once per move or up event.
        obscured
    }

/**
 * True when the event passed through another window, or (Android 10 and
 * later) when another window partly covered the target.
 */
fun isObscured(e: MotionEvent): Boolean =
    (e.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0 ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    (e.flags and MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0)

/**
 * Touch-safety wrapper for buttons. Without [guard], [content] receives
 * [modifier] and an empty guard modifier. With [guard], [content] sits in a
 * centered column that takes [modifier], and receives a guard modifier that
 * rejects obscured touches. Each rejection shows an explanatory hint below
 * the content, which disappears [OBSCURED_HINT_MS] after the last rejection.
 */
@Composable
fun Guarded(
    modifier: Modifier,
    guard: Boolean,
    content: @Composable (outer: Modifier, guard: Modifier) -> Unit,
) {
    // Without a guard there is no wrapping column, so the button lays out exactly as if it were
    // used directly.
    if (!guard) {
        // An empty Modifier works as a no-op guard, so callers can always chain it with then().
        content(modifier, Modifier)
        return
    }
    // The counter keys the effect below, so every rejection restarts the timer, even when the hint
    // is already showing.
    var drops by remember { mutableIntStateOf(0) }
    var showing by remember { mutableStateOf(false) }
    LaunchedEffect(drops) {
        // On first composition the counter is 0 and no rejection has happened, so no timer is
        // started.
        if (drops == 0) return@LaunchedEffect
        delay(OBSCURED_HINT_MS)
        showing = false
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The column has already taken the caller's modifier, so the content gets an empty outer
        // modifier. Applying it twice would double its size and padding.
        content(
            Modifier,
            Modifier.rejectObscuredTouches {
                drops++
                showing = true
            },
        )
        if (showing) {
            // Polite live region so screen readers announce the hint when it appears.
            val hint = stringResource(R.string.cyt_obscured_hint)
            Text(
                hint,
                modifier = Modifier
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp)
                    .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
                color = CytTheme.colors.textSecondary,
                style = CytTheme.type.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Pill-shaped primary call to action: full width, 56dp minimum height, with
 * an optional loading spinner. Touch-guarded by default.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    guardObscured: Boolean = true,
) = Guarded(modifier, guardObscured) { outer, guard ->
    PrimaryPill(text, onClick, outer, guard, enabled, loading)
}

@Composable
private fun PrimaryPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    guard: Modifier,
    enabled: Boolean,
    loading: Boolean,
) {
    val colors = CytTheme.colors
    // One source feeds both pressScale and the clickable, so a press drives both the scale and the
    // pressed fill color.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Disabled takes precedence over pressed, so a disabled button never shows the pressed color.
    val fill = when {
        !enabled -> colors.surface3
        pressed -> colors.primaryPressed
        else -> colors.primary
    }
    val content = if (enabled) colors.onPrimary else colors.textTertiary

    // Clicks are blocked while loading, but the colors still follow enabled only, so a loading
    // button keeps its active look.
    PillBase(
        modifier = modifier
            .pressScale(source)
            .clip(CytTheme.shapes.pill)
            .background(fill, CytTheme.shapes.pill),
        onClick = onClick,
        enabled = enabled && !loading,
        source = source,
        stateDescription = null,
        guard = guard,
    ) {
        if (loading) {
            Spinner(size = 20.dp, color = content)
            // This empty box with start padding only acts as a 10dp gap between the spinner and
            // the label.
            Box(Modifier.padding(start = 10.dp))
        }
        PillLabel(text, content)
    }
}

/** Glass pill: neutral alternative next to primary. Touch guard is opt-in. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    guardObscured: Boolean = false,
) = Guarded(modifier, guardObscured) { outer, guard ->
    val colors = CytTheme.colors
    // The source is shared with pressScale so the press animation follows the clickable.
    val source = remember { MutableInteractionSource() }

    PillBase(
        modifier = outer
            .pressScale(source)
            .glass(CytTheme.shapes.pill, CytTheme.glass)
            .clip(CytTheme.shapes.pill),
        onClick = onClick,
        enabled = enabled,
        source = source,
        stateDescription = null,
        guard = guard,
    ) {
        PillLabel(text, if (enabled) colors.textPrimary else colors.textTertiary)
    }
}

/**
 * Text-only button in the accent color, or the secondary text color when
 * [quiet], or the danger color when [destructive]. Touch guard is opt-in.
 */
@Composable
fun TertiaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    quiet: Boolean = false,
    guardObscured: Boolean = false,
    destructive: Boolean = false,
) = Guarded(modifier, guardObscured) { outer, guard ->
    val colors = CytTheme.colors
    val color = when {
        !enabled -> colors.textTertiary
        destructive -> colors.danger
        quiet -> colors.textSecondary
        else -> colors.accent
    }
    val source = remember { MutableInteractionSource() }

    // The 48dp minimum height keeps the text-only button at a usable touch height.
    Box(
        modifier = outer
            .heightIn(min = 48.dp)
            .clip(CytTheme.shapes.pill)
            .clickable(
                interactionSource = source,
                indication = ripple(),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .then(guard)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = color,
            style = CytTheme.type.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Outlined pill in the danger color. Touch-guarded unconditionally;
 * callers cannot opt out.
 */
@Composable
fun DestructiveButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = Guarded(modifier, guard = true) { outer, guard ->
    val colors = CytTheme.colors
    // This source is used only by the clickable, so this button has no press-scale effect.
    val source = remember { MutableInteractionSource() }

    PillBase(
        modifier = outer
            .clip(CytTheme.shapes.pill)
            .border(1.5.dp, if (enabled) colors.danger else colors.textTertiary, CytTheme.shapes.pill),
        onClick = onClick,
        enabled = enabled,
        source = source,
        stateDescription = null,
        guard = guard,
    ) {
        PillLabel(text, if (enabled) colors.danger else colors.textTertiary)
    }
}

/**
 * Compact glass pill with a 36dp minimum height; its touch target is kept at
 * the minimum interactive size via [Modifier.minimumInteractiveComponentSize].
 * Touch-guarded by default.
 */
@Composable
fun SmallGlassButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    guardObscured: Boolean = true,
) = Guarded(modifier, guardObscured) { outer, guard ->
    SmallGlassPill(text, onClick, outer, guard, enabled)
}

@Composable
private fun SmallGlassPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    guard: Modifier,
    enabled: Boolean,
) {
    val colors = CytTheme.colors
    val source = remember { MutableInteractionSource() }

    // minimumInteractiveComponentSize comes before the 36dp height and the clip, so the touch area
    // can be larger than the visible pill.
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .pressScale(source)
            .heightIn(min = 36.dp)
            .glass(CytTheme.shapes.pill, CytTheme.glass)
            .clip(CytTheme.shapes.pill)
            .clickable(
                interactionSource = source,
                indication = ripple(),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .then(guard)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // This uses the labelMedium style with the bodyMedium font size.
        Text(
            text,
            color = if (enabled) colors.textPrimary else colors.textTertiary,
            style = CytTheme.type.labelMedium.copy(fontSize = CytTheme.type.bodyMedium.fontSize),
        )
    }
}

/**
 * Primary button that collapses into a thin progress bar while [progress] is
 * non-null; the bar fills left to right with the accent color. Height
 * animates between 56dp and 4dp.
 *
 * [progress]: 0f..1f while working, null while idle.
 */
@Composable
fun MorphingPrimaryButton(
    text: String,
    onClick: () -> Unit,
    progress: Float?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = CytTheme.colors
    val reduced = CytTheme.reducedMotion
    val morphing = progress != null
    // With reduced motion the duration is 0, so the height jumps straight to its target.
    val height by animateDpAsState(
        targetValue = if (morphing) 4.dp else 56.dp,
        animationSpec = tween(if (reduced) 0 else 400, easing = CytMotion.emphasizedDecelerate),
        label = "morphHeight",
    )
    val labelAlpha by animateFloatAsState(
        if (morphing) 0f else 1f,
        tween(if (reduced) 0 else 200),
        label = "morphLabel",
    )

    // Idle and fully expanded: render the regular primary button.
    if (!morphing && height >= 55.dp) {
        // When progress returns to null, the morph layout stays until the height has grown back to
        // at least 55dp. The normal button appears only at the end of the expansion.
        PrimaryButton(text, onClick, modifier, enabled)
        return
    }

    // During the expansion after progress becomes null, the bar shows as empty. Out-of-range
    // values are clamped, so 1.4f fills fully and -0.2f shows nothing.
    val frac = (progress ?: 0f).coerceIn(0f, 1f)
    // The fixed 56dp outer box keeps the surrounding layout from shifting while the inner bar
    // animates. Nothing in this layout is clickable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While it is still collapsing, the bar keeps the primary color. It becomes a surface3
        // track only once it is under 6dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(CytTheme.shapes.pill)
                .background(if (morphing && height < 6.dp) colors.surface3 else colors.primary),
        ) {
            if (morphing && height < 6.dp) {
                Box(
                    Modifier
                        .fillMaxWidth(frac)
                        .height(height)
                        .clip(CytTheme.shapes.pill)
                        .background(colors.accent),
                )
            }
        }
        // Once the label is fully faded out it is left out of composition.
        if (labelAlpha > 0f) {
            Text(
                text,
                modifier = Modifier.graphicsLayer {
                    alpha = labelAlpha
                    // ModulateAlpha applies the alpha while drawing rather than through an
                    // offscreen layer.
                    compositingStrategy = CompositingStrategy.ModulateAlpha
                },
                color = colors.onPrimary,
                style = CytTheme.type.labelLarge,
            )
        }
    }
}

/** Stacks [content] buttons full-width with 8dp gaps. */
@Composable
fun ActionColumn(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/**
 * Shared pill shell: full width, 56dp minimum height, clickable with a
 * ripple. [guard] is applied right after the clickable; a non-null
 * [stateDescription] is exposed to accessibility services.
 */
@Composable
private fun PillBase(
    modifier: Modifier,
    onClick: () -> Unit,
    enabled: Boolean,
    source: MutableInteractionSource,
    stateDescription: String?,
    guard: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .clickable(
                interactionSource = source,
                indication = ripple(),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .then(guard)
            .then(
                if (stateDescription != null) Modifier.semantics(mergeDescendants = false) {
                    // The this qualifier is needed because the parameter of the same name shadows
                    // the semantics property.
                    this.stateDescription = stateDescription
                } else Modifier,
            )
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
private fun PillLabel(text: String, color: Color) {
    val label = CytTheme.type.labelLarge
    // Long labels wrap to at most two lines inside the pill.
    Text(text, color = color, style = label, textAlign = TextAlign.Center, maxLines = 2)
}
