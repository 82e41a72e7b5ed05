package tv.garverio.ui.design.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.garverio.ui.design.theme.CytMotion

/** Moves the selection highlight to [t]: the first value is its y offset, the second its
 *  height. Both animations run in parallel in the caller's scope. */
private fun CoroutineScope.animateHighlight(
    pos: Animatable<Offset, AnimationVector2D>,
    t: Pair<Float, Float>,
    height: Animatable<Float, AnimationVector1D>,
) {
    // Launched separately so offset and height animate together; awaiting either first would run
    // them in sequence.
    launch { pos.animateTo(Offset(0f, t.first), CytMotion.highlight) }
    // x stays 0f above, so only the y offset and height change.
    launch { height.animateTo(t.second, CytMotion.highlightFloat) }
}
