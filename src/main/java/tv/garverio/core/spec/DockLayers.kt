package tv.garverio.core.spec

import tv.garverio.core.model.PackageName

/**
 * The dock's rule in one place: how many apps fit, and that whatever is given is trimmed to fit.
 */
public object DockLayers {
    /** The dock is at most three rows deep; more apps than fit simply do not appear. */
    public const val MAX_ROWS: Int = 3

    /** The dock is four columns wide unless the document says otherwise. */
    public const val DEFAULT_COLUMNS: Int = 4

    /** The document's dock width when it lies in 1..8, otherwise [DEFAULT_COLUMNS]. */
    public fun columnsOf(doc: LauncherConfigDoc?): Int = doc?.columns?.takeIf { it in 1..8 } ?: DEFAULT_COLUMNS

    /** Most apps that fit: three rows of [columns]. */
    public fun capacity(columns: Int): Int = columns.coerceAtLeast(1) * MAX_ROWS

    /**
     * Keep at most that many apps, dropping duplicates — a request for more apps than fit yields the first ones,
     * never an error.
     */
    public fun trim(apps: List<PackageName>, columns: Int): List<PackageName> = apps.distinct().take(capacity(columns))

    /**
     * [apps], cut to what fits, split into rows of [columns].
     */
    public fun <T> rows(apps: List<T>, columns: Int): List<List<T>> = apps.take(capacity(columns)).chunked(columns.coerceAtLeast(1))

    /**
     * How many rows follow the dock's own row for a dock of [count] apps, two at the most.
     */
    public fun rowsBelowDock(count: Int, columns: Int): Int {
        // Zero or negative widths count as one column, so the division below never divides by
        // zero.
        val perRow = columns.coerceAtLeast(1)
        // Clamping keeps the result between 0 and MAX_ROWS - 1.
        val shown = count.coerceIn(0, capacity(perRow))
        // Ceiling division gives the rows used, minus the dock's own row: 5 apps in 4 columns take
        // 2 rows, so 1 follows, and 12 take 3, so 2 follow.
        return if (shown == 0) 0 else ((shown + perRow - 1) / perRow) - 1
    }

    /**
     * [doc] with its dock reduced to what actually fits and the rows below recomputed; an empty dock is cleared,
     * and the dock title is turned off when two rows follow.
     */
    public fun applyTo(doc: LauncherConfigDoc, apps: List<PackageName>): LauncherConfigDoc {
        val columns = columnsOf(doc)
        val fitted = trim(apps, columns)
        // When nothing fits, only the dock is cleared, and rowsBelow and dockTitle keep their old
        // values.
        if (fitted.isEmpty()) return doc.copy(dockApps = null)
        val below = rowsBelowDock(fitted.size, columns)
        return doc.copy(dockApps = fitted, rowsBelowDock = below, dockTitle = if (below == 2) false else doc.dockTitle)
    }

    /**
     * [dockApps] in the document's order, each filtered by [shown], trimmed to fit [columns].
     */
    public fun decode(dockApps: List<PackageName>, shown: (PackageName) -> Boolean, columns: Int): List<PackageName> =
        trim(dockApps.filter(shown), columns)
}
