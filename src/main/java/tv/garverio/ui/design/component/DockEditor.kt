package tv.garverio.ui.design.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt
import tv.garverio.ui.design.R
import tv.garverio.ui.design.icon.CytIcons
import tv.garverio.ui.design.theme.CytTheme
import tv.garverio.ui.design.theme.glass

/** Distance from the visible edge within which a drag starts scrolling. */
private val EDGE = 56.dp

/** How far the auto-scroll moves per frame. */
private val SCROLL_PER_FRAME = 6.dp

/**
 * Editor for the launcher dock: rows of apps reordered by dragging their grip, with accessibility
 * actions for every move, followed by the apps that are not in the dock yet.
 */
@Composable
fun DockEditor(
    state: DockEditorState,
    apps: List<DockApp>,
    modifier: Modifier = Modifier,
    haptics: Boolean = true,
    scroll: ScrollState? = null,
    undo: UndoSnackbarState? = null,
) {
    val reduced = CytTheme.reducedMotion
    val feel = rememberCytHaptics(haptics)
    val scope = rememberCoroutineScope()
    // A new state gets a fresh DockMotion with no captured order or positions.
    val motion = remember(state) { DockMotion() }

    fun edit(change: () -> Unit) = dockEdit(motion, state, change)

    val edge = with(LocalDensity.current) { EDGE.toPx() }
    val speed = with(LocalDensity.current) { SCROLL_PER_FRAME.toPx() }

    val removedText = stringResource(R.string.cyt_dock_row_removed)
    // Removing a row offers an undo that restores the snapshot taken before the removal.
    val removeRow = { row: Int ->
        edit {
            val before = state.removeRow(row)
            if (before != null) {
                // Nothing is offered when removeRow returns null. The restore also goes through
                // edit so the rows animate back. The label uses 1-based row numbers.
                undo?.show(removedText.format(row + 1)) { edit { state.restore(before) } }
            }
        }
    }

    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // dragBy reads the first and last app, so the drag area exists only while the dock holds
        // at least one app.
        if (state.apps.isNotEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned {
                        motion.editor = it
                        motion.seedGhost(state)
                    }
                    .pointerInput(
                        state,
                        motion,
                        feel,
                        reduced,
                        scroll,
                    ) {
                        // A drag starts only on a grip; the pointer positions are local to the editor.
                        detectDragGestures(
                            onDragStart = { at ->
                                val editor = motion.editor
                                val key = editor?.let { e ->
                                    motion.grips.entries.firstOrNull { (_, grip) ->
                                        grip.isAttached && e.localBoundingBoxOf(grip).contains(at)
                                    }?.key
                                }
                                if (key != null && startDrag(state, motion, key)) {
                                    // fingerY is local to the editor, like the touch point, and is
                                    // set only when a drag actually starts.
                                    motion.fingerY = at.y
                                    if (scroll != null) {
                                        // The loop ends by itself once the drag clears or settling
                                        // starts. One loop is launched for each started drag.
                                        scope.launch { autoScroll(state, motion, scroll, edge, speed) }
                                    }
                                }
                            },
                            onDrag = { change, amount ->
                                if (state.dragging != null) {
                                    // The event is consumed only while an app is actually dragged.
                                    change.consume()
                                    motion.fingerY += amount.y
                                    dragBy(state, motion, amount.y)
                                }
                            },
                            onDragEnd = { endDrag(state, motion, reduced, scope) { feel.light() } },
                            onDragCancel = { endDrag(state, motion, reduced, scope) { feel.light() } },
                        )
                    }
            ) {
                Column {
                    for (row in 0 until state.rowCount) {
                        RowHeader(row) { removeRow(row) }
                        ListGroup {
                            val inRow = state.rowApps(row)
                            if (inRow.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.cyt_dock_row_empty),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 56.dp)
                                        .padding(16.dp),
                                    color = CytTheme.colors.textSecondary,
                                    style = CytTheme.type.bodyMedium,
                                )
                            } else {
                                inRow.forEachIndexed { j, app ->
                                    key(app.key) {
                                        if (j > 0) ListDivider()
                                        DockItem(
                                            state,
                                            motion,
                                            state.columns * row + j,
                                            app,
                                            reduced,
                                            scope,
                                            edit = ::edit,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // The floating copy of the dragged app, drawn above the rows.
                DragGhost(state, reduced)
            }

            val note = when {
                // Room remains but the last row is partly filled. For example 6 apps in 4 columns
                // leaves 6 % 4 = 2.
                state.hasRoom && state.apps.size % state.columns != 0 ->
                    stringResource(R.string.cyt_dock_gaps)
                state.hasRoom -> null
                // A single full row names the column count in the note.
                state.canAddRow && state.rowCount == 1 -> stringResource(R.string.cyt_dock_full, state.columns)
                state.canAddRow -> stringResource(R.string.cyt_dock_row_full)
                else -> stringResource(R.string.cyt_dock_all_full)
            }
            if (note != null) {
                Text(
                    text = note,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
                    color = CytTheme.colors.textSecondary,
                    style = CytTheme.type.bodyMedium,
                )
            }
            if (state.canAddRow) {
                TertiaryButton(
                    stringResource(R.string.cyt_dock_add_row),
                    onClick = { edit { state.addRow() } },
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }

        // The apps that are not in the dock.
        val others = apps.filter { a -> state.apps.none { it.key == a.key } }
        if (others.isNotEmpty()) {
            Overline(
                stringResource(R.string.cyt_dock_others),
                Modifier.padding(start = 4.dp, top = 16.dp, bottom = 8.dp),
            )
            ListGroup {
                // An added app lands at the end of the dock, so the label names the row it goes to.
                val room = state.hasRoom
                // state.apps.size is the index the next added app takes.
                val targetRow = state.rowOf(state.apps.size)
                others.forEachIndexed { i, app ->
                    if (i > 0) ListDivider()
                    val cd = when {
                        // Without room the row reads as out of the dock and gets neither a click
                        // nor a plus icon.
                        !room -> stringResource(R.string.cyt_dock_item_out_cd, app.name)
                        targetRow == 0 -> stringResource(R.string.cyt_dock_add_dock_cd, app.name)
                        else -> stringResource(
                            R.string.cyt_dock_add_row_cd,
                            app.name,
                            targetRow + 1
                        )
                    }
                    DockRow(
                        app.name,
                        Modifier.semantics { contentDescription = cd },
                        onClick = if (room) ({ edit { state.add(app) } }) else null,
                        controls = if (room) ({ CytIcon(CytIcons.Plus, null) }) else null,
                    )
                }
            }
        }
    }
}

/**
 * Header of a dock row. The first row is titled "Dock"; every later row carries a button that removes it.
 */
@Composable
private fun RowHeader(row: Int, onRemove: () -> Unit) {
    val title = if (row == 0) {
        stringResource(R.string.cyt_dock_row_dock)
    } else {
        stringResource(R.string.cyt_dock_row_n, row + 1)
    }
    if (row == 0) {
        Overline(
            title,
            Modifier.padding(start = 4.dp, top = 16.dp, bottom = 8.dp),
        )
    } else {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes the remaining width so the button keeps its place.
            Overline(title, Modifier.weight(1f).padding(start = 4.dp))
            val cd = stringResource(R.string.cyt_dock_remove_row_cd, row + 1)
            TertiaryButton(
                stringResource(R.string.cyt_dock_remove_row),
                onClick = onRemove,
                modifier = Modifier.semantics { contentDescription = cd },
                destructive = true,
            )
        }
    }
}

/**
 * One app in the dock: a take-out button and a drag grip, with accessibility actions to move it up,
 * down, to another row or out of the dock.
 */
@Composable
private fun DockItem(
    state: DockEditorState,
    motion: DockMotion,
    index: Int,
    app: DockApp,
    reduced: Boolean,
    scope: CoroutineScope,
    edit: (() -> Unit) -> Unit,
) {
    val row = state.rowOf(index)
    // The column is 1-based for the spoken label.
    val col = index % state.columns + 1
    val last = state.apps.size - 1
    val position = if (row == 0) {
        stringResource(R.string.cyt_dock_item_dock_cd, app.name, col)
    } else {
        stringResource(R.string.cyt_dock_item_row_cd, app.name, row + 1, col)
    }
    val up = stringResource(R.string.cyt_dock_action_up)
    val down = stringResource(R.string.cyt_dock_action_down)
    val out = stringResource(R.string.cyt_dock_action_remove)
    val toDock = stringResource(R.string.cyt_dock_action_to_dock)
    val toRow = (1 until state.filledRows).associateWith { stringResource(R.string.cyt_dock_action_to_row, it + 1) }
    val actions = buildList {
        // Up and down move through the flat order, so they can cross row boundaries. The first app
        // has no up action and the last has no down action.
        if (index > 0) add(CustomAccessibilityAction(up) { edit { state.move(index, index - 1) }; true })
        if (index < last) add(CustomAccessibilityAction(down) { edit { state.move(index, index + 1) }; true })
        // Only rows up to filledRows are offered as targets. The app's own row is skipped.
        for (r in 0 until state.filledRows) {
            if (r == row) continue
            add(
                CustomAccessibilityAction(
                    if (r == 0) toDock else toRow.getValue(r)
                ) { edit { state.moveToRow(index, r) }; true }
            )
        }
        add(CustomAccessibilityAction(out) { edit { state.remove(app.key) }; true })
    }
    val name = app.name
    DockRow(
        name,
        Modifier
            .onGloballyPositioned {
                // The dragged app does not animate its own slot changes, since it is hidden and
                // the ghost stands in for it. Reduced motion turns all row animation off.
                motion.placed(app.key, it, !reduced && state.dragging != app.key, scope)
                motion.seedGhost(state)
            }
            // The dragged app stays in place but hidden; the ghost is drawn instead.
            .graphicsLayer {
                translationY = motion.offset(app.key)
                // Alpha 0 keeps the app's slot in the layout, so the other rows do not close the
                // gap.
                alpha = if (state.dragging == app.key) 0f else 1f
            }
            .semantics {
                contentDescription = position
                customActions = actions
            },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TakeOutButton(
                stringResource(R.string.cyt_dock_remove_cd, app.name),
                onClick = { edit { state.remove(app.key) } },
            )
            // Grip coordinates are kept per key so onDragStart can find which grip the touch
            // landed on.
            Grip(Modifier.onGloballyPositioned { motion.grips[app.key] = it })
        }
    }
}

/** Round minus button that takes an app out of the dock: 48 dp hit area around a 26 dp circle. */
@Composable
private fun TakeOutButton(contentDescription: String, onClick: () -> Unit) {
    val c = CytTheme.colors
    // The 48 dp size gives the button its touch target around the 26 dp circle.
    IconButton(onClick = onClick, modifier = Modifier.size(48.dp)) {
        Box(
            Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(c.surface3),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                CytIcons.Minus,
                contentDescription,
                Modifier.size(16.dp),
                tint = c.textPrimary,
            )
        }
    }
}

/**
 * Drag handle. It is hidden from accessibility, which moves apps through the custom actions instead.
 */
@Composable
internal fun Grip(modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(48.dp)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        CytIcon(
            CytIcons.Grip,
            null,
            tint = CytTheme.colors.textSecondary,
            size = 24.dp,
        )
    }
}

/**
 * Floating copy of the dragged app: it follows the finger, lifts slightly while held and is not shown
 * before its position is known.
 */
@Composable
private fun DragGhost(state: DockEditorState, reduced: Boolean) {
    val key = state.dragging ?: return
    val app = state.apps.firstOrNull { it.key == key } ?: return
    val c = CytTheme.colors
    val shape = CytTheme.shapes.medium
    // A new Animatable starting at 1 is created for each dragged key.
    val lift = remember(key) { Animatable(1f) }
    // No lift while settling or with reduced motion.
    val lifted = !state.settling && !reduced
    LaunchedEffect(key, lifted) {
        lift.animateTo(
            if (lifted) 1.03f else 1f,
            spring(0.7f, 1500f),
        )
    }
    val density = LocalDensity.current
    val ghostHeight = with(density) { state.ghostHeight.toDp() }

    Box(
        Modifier
            .fillMaxWidth()
            .offset { IntOffset(0, if (state.ghostTop.isNaN()) 0 else state.ghostTop.roundToInt()) }
            .zIndex(1f)
            .graphicsLayer {
                scaleX = lift.value
                scaleY = lift.value
                alpha = if (state.ghostTop.isNaN()) 0f else 1f
            }
            .shadow(if (reduced) 4.dp else 12.dp, shape, clip = false)
            .background(c.surface2, shape)
            .glass(shape, CytTheme.highlight)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart,
    ) {
        // The minimum height matches the picked-up row so the ghost covers it exactly.
        DockRow(app.name, Modifier.heightIn(min = ghostHeight)) { Grip() }
    }
}

/** Records the current key order so the rows can animate to their new places, then applies the change. */
internal fun dockEdit(motion: DockMotion, state: DockEditorState, change: () -> Unit) {
    // The old order must be captured before the change. Capturing after it would give the rows
    // no earlier place to animate from.
    motion.capture(state.apps.map(DockApp::key))
    change()
}

/** Picks up the app with [key] if no drag or settle is running and its position is known. */
internal fun startDrag(state: DockEditorState, motion: DockMotion, key: String): Boolean {
    // Only one drag at a time, and none while the previous drop is still settling.
    if (state.settling || state.dragging != null) return false
    val top = motion.top(key) ?: return false
    // Capturing before the drag begins gives the first move an old order to animate from.
    motion.capture(state.apps.map(DockApp::key))
    state.previewNudge = 0f
    state.ghostTop = top
    state.ghostHeight = motion.height(key)
    state.dragging = key
    return true
}

/**
 * Moves the ghost by [dy] within the dock's bounds and moves the dragged app to the slot whose middle
 * is closest to the ghost's middle.
 */
internal fun dragBy(state: DockEditorState, motion: DockMotion, dy: Float) {
    val key = state.dragging ?: return
    if (state.settling) return
    val h = motion.height(key)
    val first = motion.top(state.apps.first().key) ?: return
    val lastTop = motion.top(state.apps.last().key) ?: return
    // The ghost's middle is kept between the first row's top and the last row's bottom. With first
    // = 0, h = 56 and lastTop = 280, ghostTop stays within -28..308.
    state.ghostTop = (state.ghostTop + dy).coerceIn(first - h / 2, h / 2 + lastTop)
    // Wait for the previous move to be laid out before moving again.
    if (motion.awaitingLayout) return
    val from = state.apps.indexOfFirst { it.key == key }
    val middle = state.ghostTop + h / 2
    val to = state.apps.indices.minByOrNull { i ->
        val k = state.apps[i].key
        val top = motion.top(k)
        // Rows with no known top get Float.MAX_VALUE, so they are never picked while another
        // candidate has a position.
        if (top != null) abs(top + motion.height(k) / 2 - middle) else Float.MAX_VALUE
    } ?: return
    if (to != from) {
        motion.capture(state.apps.map(DockApp::key))
        state.move(from, to)
        motion.awaitingLayout = true
    }
}

/**
 * While a drag runs, scrolls once per frame when the finger is near an edge of the visible area and
 * the editor continues beyond it, and moves the drag along with the scrolled distance.
 */
internal suspend fun autoScroll(
    state: DockEditorState,
    motion: DockMotion,
    scroll: ScrollState,
    edge: Float,
    speed: Float,
) {
    while (state.dragging != null && !state.settling) {
        // The step is fixed per frame, so the scroll speed follows the frame rate.
        withFrameNanos {}
        val e = motion.editor?.takeIf { it.isAttached }
        if (e != null) {
            val box = e.boundsInRoot()
            val finger = e.localToRoot(Offset(0f, motion.fingerY)).y
            val step = when {
                // Scrolls down only when the finger is within the edge band and the editor's
                // bottom lies more than 1 px below the visible box, so no steps are wasted at the
                // end.
                finger > box.bottom - edge &&
                    e.localToRoot(Offset(0f, e.size.height.toFloat())).y > box.bottom + 1f -> speed
                finger < box.top + edge && e.localToRoot(Offset.Zero).y < box.top - 1f -> -speed
                else -> 0f
            }
            if (step != 0f) {
                // scrollBy returns the distance actually scrolled, which is 0 at either end of the
                // scroll range.
                val moved = scroll.scrollBy(step)
                if (moved != 0f) {
                    // Scrolling moves the content under a still finger, so the finger's
                    // editor-local position shifts by the scrolled distance. The ghost moves by
                    // the same amount so it stays under the finger.
                    motion.fingerY += moved
                    dragBy(state, motion, moved)
                }
            }
        }
    }
}

/**
 * Ends the drag. With reduced motion the ghost disappears at once; otherwise it springs to the dropped
 * app's position before the drag is cleared.
 */
internal fun endDrag(
    state: DockEditorState,
    motion: DockMotion,
    reduced: Boolean,
    scope: CoroutineScope,
    tick: () -> Unit,
) {
    val key = state.dragging ?: return
    if (state.settling) return
    // The haptic tick fires on every drop, with or without reduced motion.
    tick()
    if (reduced) {
        state.dragging = null
        return
    }
    // Settling blocks new drags, stops autoScroll and makes dragBy ignore input until the spring
    // ends.
    state.settling = true
    scope.launch {
        // Let the last move be laid out first.
        withFrameNanos {}
        // Without a known position the target equals the start, so the ghost stays where it is.
        val target = motion.top(key) ?: state.ghostTop
        animate(state.ghostTop, target, animationSpec = spring(0.8f, 1500f)) { value, _ ->
            state.ghostTop = value
        }
        // dragging is cleared before settling, so a new drag can start only after both are reset.
        state.dragging = null
        state.settling = false
    }
}
