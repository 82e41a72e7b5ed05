package tv.garverio.ui.design.component

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Drag-to-reorder on a row: a touch on a grip starts the drag at once,
 *  elsewhere on the row it takes a long press. The pointer is then tracked
 *  raw, with its changes consumed. Auto-scroll runs while dragging when a
 *  scroll state is given. */
internal class DockEditorPointerHandler(
    private val state: DockEditorState,
    private val motion: DockMotion,
    private val haptics: CytHaptics,
    private val scroll: ScrollState?,
    private val scope: CoroutineScope,
    private val reduced: Boolean,
    private val edge: Float,
    private val speed: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() =
        awaitEachGesture {
            // Unconsumed is not required, so a down already taken by a child still starts a
            // gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Only one drag at a time; touches during a drag or its settle are ignored.
            if (state.settling || state.dragging != null) return@awaitEachGesture
            val keys = state.apps.map { it.key }
            // A grip resolves the row right away; otherwise wait for a long press.
            val handleKey = motion.gripAt(down.position, keys)
            val rowKey = handleKey
                ?: awaitLongPressOrCancellation(down.id)?.let {
                    motion.rowAt(it.position, keys)
                }
                ?: return@awaitEachGesture
            // Only a grip touch consumes the down; on the long-press path it stays unconsumed.
            if (handleKey != null) down.consume()
            if (!startDrag(state, motion, rowKey)) return@awaitEachGesture
            haptics.light()
            motion.fingerY = down.position.y
            if (scroll != null) {
                motion.autoScroll = scope.launch {
                    autoScroll(state, motion, scroll, edge, speed)
                }
            }
            val id = down.id
            var event = awaitPointerEvent()
            while (true) {
                // Losing the original pointer ends the drag the same way a release does.
                val change = event.changes.firstOrNull { it.id == id } ?: break
                if (!change.pressed) {
                    change.consume()
                    break
                }
                // Read before consuming, since a consumed change reports no movement.
                val delta = change.positionChange().y
                change.consume()
                motion.fingerY = change.position.y
                dragBy(state, motion, delta)
                event = awaitPointerEvent()
            }
            // Reached on release or a lost pointer; auto-scroll stops before the drop settles.
            motion.autoScroll?.cancel()
            motion.autoScroll = null
            endDrag(state, motion, reduced, scope) { haptics.light() }
        }
}
