/*
 * Builds styling for Android views from one shared colour palette. panel makes rounded
 * GradientDrawables, title sets heading typography, and button combines them into a state-aware
 * background. button calls panel twice, so its resting and focused looks differ only in their
 * stroke.
 */
package tv.garverio.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.Button
import android.widget.TextView

/** Small Android view styling recipes. */
object StudioStyle {
    /**
     * Colour literals with a full alpha byte don't fit in an Int, so they are written as Long and
     * toInt keeps the low 32 bits as the ARGB int.
     */
    val background: Int = 0xFF080A0D.toInt()
    val surface: Int = 0xFF101318.toInt()
    val raised: Int = 0xFF171B21.toInt()
    val line: Int = 0xFF262B33.toInt()
    val ink: Int = 0xFFF2F3F5.toInt()
    val muted: Int = 0xFF9AA3AF.toInt()
    val mint: Int = 0xFF72E7BF.toInt()
    val focus: Int = 0xFFAECBFF.toInt()

    /**
     * Truncates after scaling by density; for example, 18 at density 2.0 gives 36 pixels.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun panel(
        context: Context,
        color: Int = surface,
        radius: Int = 18,
        border: Boolean = true,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = context.dp(radius).toFloat()
        if (border) setStroke(context.dp(1), line)
    }

    fun title(view: TextView) {
        view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        view.letterSpacing =
            if (view.resources.configuration.layoutDirection == android.util.LayoutDirection.RTL) 0f
            else -0.025f
        view.includeFontPadding = false
    }

    fun button(view: Button, primary: Boolean = false, quiet: Boolean = false) {
        val context = view.context
        view.isAllCaps = false
        view.textSize = 14f
        view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        view.letterSpacing = 0f
        view.minHeight = context.dp(48)
        view.minimumHeight = context.dp(48)
        // The empty state set matches everything, so it comes after the disabled entry.
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(muted, if (primary) background else ink),
            ),
        )
        // primary wins when both flags are true.
        val fill = when {
            primary -> mint
            quiet -> background
            else -> raised
        }
        val normal = panel(context, fill, if (quiet) 24 else 14, border = !primary && !quiet)
        val focused = panel(context, fill, if (quiet) 24 else 14, border = true)
        // Replaces panel's 1 dp border stroke with a 2 dp focus stroke.
        focused.setStroke(context.dp(2), focus)
        view.background = RippleDrawable(
            ColorStateList.valueOf(if (primary) 0x22080A0D else 0x22FFFFFF),
            StateListDrawable().apply {
                // StateListDrawable uses the first matching entry, so the focused state must be
                // added before the empty catch-all.
                addState(intArrayOf(android.R.attr.state_focused), focused)
                addState(intArrayOf(), normal)
            },
            null,
        )
        view.setPadding(context.dp(16), context.dp(10), context.dp(16), context.dp(10))
    }
}
