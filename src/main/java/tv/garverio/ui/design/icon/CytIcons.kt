/*
 * Builds a fixed set of outline icons as Compose vectors from SVG path strings in a 24 by 24 grid.
 * Each public icon is a lazy property that calls icon() once, on first read, and then reuses the
 * same ImageVector. A few shared fragments are spliced into several icons: dot() gives a small
 * filled-looking point and CIRCLE9 gives a large outer ring. Stroke width defaults to 1.5 and can
 * be raised per icon, while mirror flags icons that should flip in right-to-left layouts.
 */
package tv.garverio.ui.design.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Набор контурных иконок с ровной линией.
 *
 * Иконки нарисованы из простых примитивов в сетке 24x24, с круглыми концами и
 * стыками линий, по умолчанию толщиной 1.5.
 *
 * [all] - полный список иконок.
 */
object CytIcons {
    /**
     * Draws a circle of radius 0.6 centred on (x, y) as two half-circle arcs. It starts 0.6 left
     * of the centre, sweeps 1.2 right, then sweeps 1.2 back. A single arc ending where it starts
     * would draw nothing under SVG arc rules, which is why it takes two arcs. The stroke around
     * this tiny ring makes it read as a solid dot.
     */
    private fun dot(x: Float, y: Float) = "M${x - 0.6f} ${y}a0.6 0.6 0 1 1 1.2 0a0.6 0.6 0 1 1-1.2 0z"

    /**
     * A circle of radius 9 centred at (12, 12), drawn top to bottom and back, which leaves a
     * 3-unit margin inside the grid.
     */
    private const val CIRCLE9 = "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z"

    /**
     * mirror = true becomes autoMirror, so Compose flips this arrow horizontally in right-to-left
     * layouts. Only direction-bearing icons such as Back, ChevronForward and Undo set it.
     */
    val Back: ImageVector by lazy { icon("Back", arrayOf("M15 5l-7 7 7 7"), mirror = true) }
    val Close: ImageVector by lazy { icon("Close", arrayOf("M6 6l12 12M18 6L6 18")) }
    val Help: ImageVector by lazy {
        icon(
            "Help",
            arrayOf(CIRCLE9, "M9.6 9.3a2.5 2.5 0 1 1 3.4 2.3c-.6.3-1 .8-1 1.5v.4", dot(12f, 16.8f)),
        )
    }
    /**
     * A width of 2 thickens the tick beyond the 1.5 default.
     */
    val Check: ImageVector by lazy { icon("Check", arrayOf("M5 12.5l4.5 4.5L19 7.5"), width = 2f) }
    val ChevronForward: ImageVector by lazy { icon("ChevronForward", arrayOf("M9 6l6 6-6 6"), mirror = true) }
    val ChevronDown: ImageVector by lazy { icon("ChevronDown", arrayOf("M6 9l6 6 6-6")) }
    val ChevronUp: ImageVector by lazy { icon("ChevronUp", arrayOf("M6 15l6-6 6 6")) }
    val Info: ImageVector by lazy {
        icon("Info", arrayOf(CIRCLE9, "M12 11v5", dot(12f, 7.8f)))
    }
    val Warning: ImageVector by lazy {
        icon("Warning", arrayOf("M12 3.5L2.5 20h19z", "M12 10v4.5", dot(12f, 17.2f)))
    }
    val Stopped: ImageVector by lazy {
        icon("Stopped", arrayOf(CIRCLE9, "M12 8v5", dot(12f, 16.3f)))
    }
    val Shield: ImageVector by lazy {
        icon("Shield", arrayOf("M12 3L5 6v5c0 4.5 3 8.3 7 10 4-1.7 7-5.5 7-10V6z", "M9 12l2 2 4-4"))
    }
    val Wifi: ImageVector by lazy {
        icon("Wifi", arrayOf("M2.5 9a14 14 0 0 1 19 0M5.5 12.5a9.5 9.5 0 0 1 13 0M8.7 16a5 5 0 0 1 6.6 0", dot(12f, 19f)))
    }
    val WifiOff: ImageVector by lazy {
        icon(
            "WifiOff",
            arrayOf(
                "M3 3l18 18M8.5 16.5a5 5 0 0 1 7 0M5 12.5a10 10 0 0 1 4-2.3M14.5 10.3A10 10 0 0 1 19 12.5",
                dot(12f, 19.5f),
            ),
        )
    }
    val Tv: ImageVector by lazy {
        icon("Tv", arrayOf("M5 4.5h14a2.5 2.5 0 0 1 2.5 2.5v7.5a2.5 2.5 0 0 1-2.5 2.5H5a2.5 2.5 0 0 1-2.5-2.5V7A2.5 2.5 0 0 1 5 4.5z", "M9 20.5h6"))
    }
    val Minus: ImageVector by lazy { icon("Minus", arrayOf("M6 12h12"), width = 2.2f) }
    val Plus: ImageVector by lazy { icon("Plus", arrayOf("M12 5v14M5 12h14")) }
    /**
     * The large-arc flag lets the curve run about three quarters of the way around. The second
     * path draws the arrowhead corner at its open end.
     */
    val Refresh: ImageVector by lazy { icon("Refresh", arrayOf("M19.5 12a7.5 7.5 0 1 1-2.2-5.3", "M19.5 4.5v4h-4")) }
    val Copy: ImageVector by lazy {
        icon("Copy", arrayOf("M11 9h8a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2h-8a2 2 0 0 1-2-2v-8a2 2 0 0 1 2-2z", "M5 15h-.5A1.5 1.5 0 0 1 3 13.5v-9A1.5 1.5 0 0 1 4.5 3h9A1.5 1.5 0 0 1 15 4.5V5"))
    }
    val Settings: ImageVector by lazy {
        icon(
            "Settings",
            arrayOf(
                "M4 7h10M18 7h2M4 17h4M12 17h8",
                "M16 5a2 2 0 1 1 0 4a2 2 0 1 1 0-4z",
                "M10 15a2 2 0 1 1 0 4a2 2 0 1 1 0-4z",
            ),
        )
    }
    val ArrowUp: ImageVector by lazy { icon("ArrowUp", arrayOf("M12 19V5M6 11l6-6 6 6")) }
    val ArrowDown: ImageVector by lazy { icon("ArrowDown", arrayOf("M12 5v14M6 13l6 6 6-6")) }
    val Search: ImageVector by lazy { icon("Search", arrayOf("M11 4.5a6.5 6.5 0 1 1 0 13a6.5 6.5 0 1 1 0-13z", "M16 16l4.5 4.5")) }
    val Cards: ImageVector by lazy {
        icon("Cards", arrayOf("M5 8.5h14a1.5 1.5 0 0 1 1.5 1.5v8a1.5 1.5 0 0 1-1.5 1.5H5A1.5 1.5 0 0 1 3.5 18v-8A1.5 1.5 0 0 1 5 8.5z", "M6 5.5h12"))
    }
    val Home: ImageVector by lazy { icon("Home", arrayOf("M4 11l8-6.5 8 6.5", "M6 9.5v10h12v-10")) }
    val Undo: ImageVector by lazy {
        icon("Undo", arrayOf("M9 14L4 9l5-5", "M4 9h10.5a5.5 5.5 0 0 1 0 11H11"), mirror = true)
    }
    /**
     * The sweep flag is 0 here, so the arc bends the long way under the top from one side of the
     * gap to the other, leaving an opening around the vertical bar.
     */
    val Restart: ImageVector by lazy { icon("Restart", arrayOf("M12 3v8", "M7.5 5.8a7.5 7.5 0 1 0 9 0")) }
    val Key: ImageVector by lazy { icon("Key", arrayOf("M8 11a4 4 0 1 1 0 8a4 4 0 1 1 0-8z", "M11 12l9-9M17 6l2.5 2.5M15 8l2 2")) }
    val Download: ImageVector by lazy { icon("Download", arrayOf("M12 4v11M7 10l5 5 5-5M5 20h14")) }
    val Phone: ImageVector by lazy { icon("Phone", arrayOf("M8.5 2.5h7a2 2 0 0 1 2 2v15a2 2 0 0 1-2 2h-7a2 2 0 0 1-2-2v-15a2 2 0 0 1 2-2z", "M11 18.5h2")) }
    val Delete: ImageVector by lazy {
        icon("Delete", arrayOf("M4.5 7h15M10 4h4M6.5 7l1 13h9l1-13M10 11v5M14 11v5"))
    }
    val Share: ImageVector by lazy {
        icon("Share", arrayOf("M12 15V4M8 8l4-4 4 4", "M5 13v6.5h14V13"))
    }
    val Edit: ImageVector by lazy { icon("Edit", arrayOf("M4 20h4L19 9l-4-4L4 16z")) }
    val Lock: ImageVector by lazy {
        icon("Lock", arrayOf("M7 10.5h10a2 2 0 0 1 2 2v6a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2v-6a2 2 0 0 1 2-2z", "M8 10.5V7.5a4 4 0 0 1 8 0v3"))
    }
    val External: ImageVector by lazy {
        icon("External", arrayOf("M14 4h6v6M20 4l-9 9", "M18 14v5.5H4.5V6H10"))
    }
    val Reorder: ImageVector by lazy { icon("Reorder", arrayOf("M5 9h14M5 15h14")) }
    /**
     * Six dots form a 2 by 3 grid. Width 2 widens each 0.6-radius ring to a visible diameter of
     * about 3.2 (1.2 + 2).
     */
    val Grip: ImageVector by lazy {
        icon("Grip", arrayOf(
            dot(9f, 6.5f), dot(15f, 6.5f),
            dot(9f, 12f), dot(15f, 12f),
            dot(9f, 17.5f), dot(15f, 17.5f),
        ), width = 2f)
    }
    val Circle: ImageVector by lazy { icon("Circle", arrayOf("M12 6a6 6 0 1 1 0 12a6 6 0 1 1 0-12z")) }
    val Dash: ImageVector by lazy { icon("Dash", arrayOf("M8 12h8"), width = 2f) }

    /**
     * Builds a new list on every read, but the elements are the cached lazy instances. Reading
     * this forces all 38 icons to be created. A new icon appears here only if it is added by hand.
     */
    val all: List<ImageVector>
        get() = listOf(
            Back, Close, Help, Check, ChevronForward, ChevronDown, ChevronUp,
            Info, Warning, Stopped, Shield, Wifi, WifiOff, Tv,
            Minus, Plus, Refresh, Copy, Settings, ArrowUp, ArrowDown,
            Search, Cards, Home, Undo, Restart, Key, Download, Phone,
            Delete, Share, Edit, Lock, External, Reorder, Grip, Circle, Dash,
        )

    /**
     * Each string in paths becomes its own stroke-only path, with no fill, a solid black brush and
     * round caps and joins. All paths in one icon therefore share the same width.
     */
    private fun icon(name: String, paths: Array<String>, width: Float = 1.5f, mirror: Boolean = false): ImageVector {
        // The default size of 24dp matches the 24 by 24 viewport, so at default size one path unit
        // equals one dp.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f, autoMirror = mirror)
        // Each string is parsed separately, so relative commands in one string start fresh and
        // never continue from the previous string's end point.
        for (d in paths) b.addPath(
            PathParser().parsePathString(d).toNodes(),
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
        return b.build()
    }
}
