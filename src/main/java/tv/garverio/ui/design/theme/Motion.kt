/*
 * Motion helpers that respect a reduced-motion flag: a composition local that defaults to false, a
 * check of the system animator duration scale, a spring spec, two horizontal slide-and-fade
 * content transitions mirrored for right-to-left layouts, and a press-scale modifier. The flag
 * reaches each helper as a parameter. Only pressScale reads LocalReducedMotion, and only as its
 * default. Under reduced motion, both transitions collapse to a 150 ms crossfade and the spring
 * becomes an immediate snap.
 */
package tv.garverio.ui.design.theme

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Whether reduced motion is in effect; false unless provided. */
val LocalReducedMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** True when the system animator duration scale is 0 (reduced motion). */
fun Context.isReducedMotion(): Boolean =
    Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

/** CYT snappy spring: fast settle, no overshoot. Snap to final state when [reduced]. */
fun <T> cytSpring(reduced: Boolean, dampingRatio: Float = Spring.DampingRatioNoBouncy, stiffness: Float = Spring.StiffnessMedium): FiniteAnimationSpec<T> =
    if (reduced) snap(0) else spring(dampingRatio, stiffness)

/** Directional step transition, RTL-mirrored. */
fun <S> AnimatedContentTransitionScope<S>.stepTransition(
    forward: Boolean,
    reduced: Boolean,
    layoutDirection: LayoutDirection,
    density: Density,
): ContentTransform {
    // Reduced motion drops the slide and keeps only a short crossfade.
    if (reduced) {
        return fadeIn(tween(150)) togetherWith fadeOut(tween(150))
    }
    // The offset is rounded to whole pixels once, so at density 2.0 it is 48 px.
    val offsetPx = with(density) { 24.dp.roundToPx() }
    val sign = if (forward) 1 else -1
    val rtlSign = if (layoutDirection == LayoutDirection.Rtl) -1 else 1
    // Direction and layout signs multiply, so going back in RTL gives -1 * -1 = 1, the same motion
    // as going forward in LTR. In that case new content enters from 48 px to the right.
    val dir = sign * rtlSign
    val enter = slideInHorizontally(tween(320, easing = CytMotion.emphasizedDecelerate)) { dir * offsetPx } +
        fadeIn(tween(320, easing = CytMotion.emphasizedDecelerate))
    // The exit uses the opposite offset, so old content leaves on the side away from where new
    // content enters. At 180 ms it finishes well before the 320 ms enter.
    val exit = slideOutHorizontally(tween(180, easing = CytMotion.emphasizedAccelerate)) { -dir * offsetPx } +
        fadeOut(tween(180, easing = CytMotion.emphasizedAccelerate))
    return enter togetherWith exit
}

/** AnimatedContent transition for title swaps, RTL-mirrored. */
fun <S> AnimatedContentTransitionScope<S>.titleTransition(
    reduced: Boolean,
    density: Density,
    layoutDirection: LayoutDirection,
): ContentTransform {
    if (reduced) return fadeIn(tween(150)) togetherWith fadeOut(tween(150))
    // There is no forward flag here, so titles always move one way. That way is mirrored only by
    // layout direction, over half the step offset.
    val offsetPx = with(density) { 12.dp.roundToPx() }
    val dir = if (layoutDirection == LayoutDirection.Rtl) -1 else 1
    val enter = slideInHorizontally(tween(200, easing = CytMotion.emphasizedDecelerate)) { dir * offsetPx } +
        fadeIn(tween(200))
    // The exit uses linear easing and is shorter than the 200 ms enter, so the old title clears
    // first.
    val exit = slideOutHorizontally(tween(120, easing = LinearEasing)) { -dir * offsetPx } +
        fadeOut(tween(120))
    return enter togetherWith exit
}

/** Scales the element down slightly while pressed. */
@Composable
fun Modifier.pressScale(
    interactionSource: InteractionSource,
    reduced: Boolean = LocalReducedMotion.current,
): Modifier {
    val pressed by interactionSource.collectIsPressedAsState()
    // The target shrinks to 0.97 only while pressed and not reduced. Pressing uses a quick 90 ms
    // tween, and release uses CytMotion.press.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduced) 0.97f else 1f,
        animationSpec = if (pressed) tween(90, easing = FastOutLinearInEasing) else CytMotion.press,
        label = "press",
    )
    // The scale is applied in the graphics layer, so the drawn element shrinks about its centre
    // while its layout size and its neighbours stay put.
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}
