package tv.garverio.ui.design.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tracks where each row is laid out within the editor and slides rows from where they
 * were to where they settle.
 */
internal class DockMotion {
    /** Laid-out coordinates of each row, by app key. */
    val coords = HashMap<String, LayoutCoordinates>()
    /** Last recorded top of each row. */
    val lastTop = HashMap<String, Float>()
    /** Where each app's grip sits, so a lift can only start from a real hit. */
    val grips = HashMap<String, LayoutCoordinates>()
    /** The editor's coordinates; row positions are read relative to it. */
    var editor: LayoutCoordinates? = null
    /** Top of the row for [key] within the editor, or null while either isn't attached. */
    fun top(key: String): Float? =
        editor?.takeIf { it.isAttached }?.let { e -> coords[key]?.takeIf { it.isAttached }?.let { e.localPositionOf(it, Offset.Zero).y } }
    /** Height of the row for [key], or 0 if it isn't attached. */
    fun height(key: String): Int = coords[key]?.takeIf { it.isAttached }?.size?.height ?: 0
    /** The app whose grip holds [at], if any. Only a grip may lift an app. */
    fun gripAt(at: Offset, keys: List<String>): String? =
        editor?.takeIf { it.isAttached }?.let { e ->
            keys.firstOrNull { k -> grips[k]?.takeIf { it.isAttached }?.let { e.localBoundingBoxOf(it, false) }?.contains(at) == true }
        }
    /** The row whose vertical span holds [at]. */
    fun rowAt(at: Offset, keys: List<String>): String? =
        keys.firstOrNull { k -> top(k)?.let { at.y >= it && at.y < it + height(k) } == true }
    /** Records where every row sits right now, so the next [placed] has two readings to diff. */
    fun capture(keys: List<String>) = keys.forEach { k -> top(k)?.let { lastTop[k] = it } }
    /**
     * Stores the row's coordinates and, if it moved since its last recorded top, slides it
     * from the old position to the new one, or snaps it in place when [animate] is false.
     */
    fun placed(key: String, c: LayoutCoordinates, animate: Boolean, scope: CoroutineScope) {
        coords[key] = c
        awaitingLayout = false
        val now = top(key) ?: return
        // A row's first placement only records its top; a slide needs an earlier reading.
        val before = lastTop.put(key, now) ?: return
        // One Animatable per key is reused, so a new move continues from the current offset.
        if (before != now) offsets.getOrPut(key) { Animatable(0f) }.let { o ->
            scope.launch {
                // The top is already recorded, so snapping to 0 leaves no later jump.
                if (!animate) o.snapTo(0f)
                else {
                    // Keeps the row drawn where it was, including any running offset; e.g. before
                    // 100, now 160, offset 0 snaps to -60, then springs to 0.
                    o.snapTo(o.value + before - now)
                    o.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f))
                }
            }
        }
    }
    /** Current slide offset for [key], 0 when it has none. */
    fun offset(key: String): Float = offsets[key]?.value ?: 0f
    val offsets = HashMap<String, Animatable<Float, AnimationVector1D>>()
    /** Whether a layout pass is still awaited; cleared whenever a row is placed. */
    var awaitingLayout: Boolean = false
    /** The running auto-scroll job, if any. */
    var autoScroll: Job? = null
    /** Last vertical finger position. */
    var fingerY = 0f
    /**
     * Seeds the ghost's top and height from the dragged row while the ghost has no top yet.
     */
    fun seedGhost(state: DockEditorState) {
        val key = state.dragging ?: return
        if (state.ghostTop.isNaN()) {
            // While the row isn't attached the ghost stays NaN and is seeded on a later call.
            top(key)?.let {
                state.ghostTop = state.previewNudge + it
                state.ghostHeight = height(key)
            }
        }
    }
}
