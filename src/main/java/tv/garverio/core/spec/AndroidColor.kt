package tv.garverio.core.spec

import java.util.Locale

/** Android's Color.parseColor, with its two failures told apart. */
internal object AndroidColor {

    sealed interface Parse {
        data class Ok(val argb: Int) : Parse

        /** IllegalArgumentException: the launcher catches it and keeps its colour. */
        object Invalid : Parse

        /** The empty string fails on its first char, which the launcher does not catch. */
        object Crash : Parse
    }

    // The colour names Color.parseColor accepts, lower-case.
    private val NAMES: Map<String, Int> = mapOf(
        "black" to 0xFF000000, "darkgray" to 0xFF444444, "gray" to 0xFF888888, "lightgray" to 0xFFCCCCCC,
        "white" to 0xFFFFFFFF, "red" to 0xFFFF0000, "green" to 0xFF00FF00, "blue" to 0xFF0000FF,
        "yellow" to 0xFFFFFF00, "cyan" to 0xFF00FFFF, "magenta" to 0xFFFF00FF, "aqua" to 0xFF00FFFF,
        "fuchsia" to 0xFFFF00FF, "darkgrey" to 0xFF444444, "grey" to 0xFF888888, "lightgrey" to 0xFFCCCCCC,
        "lime" to 0xFF00FF00, "maroon" to 0xFF800000, "navy" to 0xFF000080, "olive" to 0xFF808000,
        "purple" to 0xFF800080, "silver" to 0xFFC0C0C0, "teal" to 0xFF008080,
    ).mapValues { it.value.toInt() }

    /** `#RRGGBB` (made opaque), `#AARRGGBB`, or a colour name in any case; nothing is trimmed. */
    fun parseColor(s: String): Parse {
        if (s.isEmpty()) return Parse.Crash
        if (s[0] == '#') {
            // Long.parseLong takes a sign too, so "#-00001" is a colour while "#" is not.
            val color = try {
                java.lang.Long.parseLong(s.substring(1), 16)
            } catch (e: NumberFormatException) {
                return Parse.Invalid
            }
            return when (s.length) {
                7 -> Parse.Ok((color or 0xFF000000L).toInt())
                9 -> Parse.Ok(color.toInt())
                else -> Parse.Invalid
            }
        }
        return NAMES[s.lowercase(Locale.ROOT)]?.let { Parse.Ok(it) } ?: Parse.Invalid
    }
}
