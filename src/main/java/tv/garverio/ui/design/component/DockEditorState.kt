package tv.garverio.ui.design.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The dock's editable layout: apps packed into rows of [columns], at most [maxRows] rows.
 */
class DockEditorState(
    initial: List<DockApp>,
    columns: Int,
    val maxRows: Int = MAX_ROWS,
) {
    /**
     * Coerced to at least 1 so rowOf, rowCount and filledRows never divide by zero.
     */
    val columns = columns.coerceAtLeast(1)

    /** Most apps the dock holds: [columns] × [maxRows]. */
    val capacity: Int
        get() = columns * maxRows

    /**
     * Keeps the first app for each key and trims to capacity using the coerced columns; e.g. 4
     * columns × 3 rows keeps at most 12 apps.
     */
    var apps by mutableStateOf(initial.distinctBy { it.key }.take(this.columns * maxRows))
        private set

    /** Whether an extra, still empty row has been added. */
    private var extraRow by mutableStateOf(false)

    /** The app currently lifted during a drag, null when idle. */
    var dragging by mutableStateOf<String?>(null)
        internal set

    /** Top of the floating drag ghost within the editor; NaN until first placed. */
    internal var ghostTop by mutableFloatStateOf(Float.NaN)

    /** Measured height of the dragged row, so the ghost matches the card being carried. */
    internal var ghostHeight by mutableIntStateOf(0)

    /** True while a dropped app settles into place. */
    internal var settling by mutableStateOf(false)

    /** Rows currently shown, including an added empty row. */
    val rowCount: Int
        get() = if (apps.isEmpty()) 0 else (apps.size + columns - 1) / columns + if (extraRow) 1 else 0

    /** Rows the apps themselves occupy, before any extra one the user added. */
    val filledRows: Int
        get() = (apps.size + columns - 1) / columns

    /** Whether there is still a free cell to drop an app into, filling one row before the next. */
    val hasRoom: Boolean
        get() = apps.size < (rowCount.coerceAtLeast(1)) * columns

    /** Whether an empty row can be added: only when every row is full and the dock is below capacity. */
    val canAddRow: Boolean
        get() = apps.isNotEmpty() && !extraRow && apps.size % columns == 0 && apps.size < capacity

    /** The row an index falls on. */
    fun rowOf(index: Int): Int = index / columns

    /** The apps laid on [row], in order. */
    fun rowApps(row: Int): List<DockApp> = apps.drop(row * columns).take(columns)

    fun add(app: DockApp) {
        // A full dock or a key already present leaves the list unchanged, so keys stay unique.
        if (!hasRoom || apps.any { it.key == app.key }) return
        apps = apps + app
        // Any change to the apps drops the added empty row.
        extraRow = false
    }

    fun remove(key: String) {
        apps = apps.filter { it.key != key }
        extraRow = false
    }

    /**
     * Moves the app at [from] to [to], clamped to the list's bounds.
     */
    fun move(from: Int, to: Int) {
        if (from !in apps.indices) return
        val target = to.coerceIn(apps.indices)
        if (target == from) return
        val mutable = apps.toMutableList()
        // The target is the app's final index after removal; e.g. [A,B,C] with move(0,2) gives
        // [B,C,A].
        mutable.add(target, mutable.removeAt(from))
        apps = mutable
    }

    /**
     * Moves the app at [index] onto [row]: to the row's last slot when moving up, to its
     * first slot when moving down.
     */
    fun moveToRow(index: Int, row: Int) {
        val current = rowOf(index)
        // Only rows holding apps are targets; an added empty row is not.
        if (row == current || row !in 0 until filledRows) return
        // E.g. 4 columns: index 9 moving up to row 0 goes to 3; index 1 moving down to row 2 goes
        // to 8.
        move(
            from = index,
            to = if (row < current) row * columns + columns - 1 else row * columns,
        )
    }

    /**
     * Adds an empty trailing row; does nothing unless [canAddRow].
     */
    fun addRow() {
        if (canAddRow) extraRow = true
    }

    /**
     * Removes [row] and every app on it, returning a snapshot to undo with.
     * The first row can't be removed.
     */
    fun removeRow(row: Int): DockSnapshot? {
        // The added empty row is within rowCount, so it can be removed; row 0 or out of range
        // returns null.
        if (row <= 0 || row >= rowCount) return null
        // The apps list is only ever replaced here, never changed in place, so the kept list stays
        // as it was.
        val before = DockSnapshot(apps, extraRow)
        apps = apps.filterIndexed { index, _ -> rowOf(index) != row }
        extraRow = false
        return before
    }

    /** Restores the apps and the extra row from [snapshot]. */
    fun restore(snapshot: DockSnapshot) {
        apps = snapshot.apps
        extraRow = snapshot.extraRow
    }

    /**
     * Moves the dragged app, marks it as dragging and resets the ghost so it is seeded
     * again, offset by [nudgePx].
     */
    internal fun previewDrag(from: Int, to: Int, nudgePx: Float) {
        // The key is read before moving, because the index no longer points at it afterwards.
        val key = apps.getOrNull(from)?.key ?: return
        move(from, to)
        dragging = key
        // NaN makes seedGhost read the row's new position on the next pass.
        ghostTop = Float.NaN
        previewNudge = nudgePx
    }

    /** Offset added to the ghost's top when it is next seeded. */
    internal var previewNudge = 0f

    companion object {
        const val MAX_ROWS = 3
    }
}
