package tv.garverio.core.spec

import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * Validation and parsing for the "Festival" / seasonal event mode fields: name, end date,
 * greeting and accent colour. Pure, with no Android dependency.
 */
object LauncherFestival {

    const val MAX_NAME = 40

    /** A `#RRGGBB` colour. */
    private val HEX6 = Regex("#[0-9A-Fa-f]{6}")

    /**
     * Parsed festival fields. `until` is the parsed end date, or `null` when none was given.
     */
    data class Parsed(
        val name: String,
        val until: LocalDate?,
        val greeting: String,
        val accent: Int,
    )

    /** Trim + lowercase. */
    fun name(raw: String): String = raw.javaTrim().lowercase()

    /** Parse the raw form fields. Returns null if the name is empty or too long, or the date doesn't parse. */
    fun parse(name: String, until: String, greeting: String, accent: String): Parsed? {
        val n = name(name)
        // The limit applies after trimming and lowercasing, and lowercasing can change the length.
        if (n.isEmpty() || n.length > MAX_NAME) return null
        val untilParsed: LocalDate? =
            if (until.javaTrim().isNotEmpty()) {
                try {
                    LocalDate.parse(until.javaTrim())
                } catch (e: DateTimeParseException) {
                    // A non-blank date that is not ISO year-month-day rejects the whole form. A
                    // blank date just means no end date.
                    return null
                }
            } else {
                null
            }
        // An invalid accent never rejects the form; it becomes 0.
        val a = parseColor(accent)
        return Parsed(
            name = n,
            until = untilParsed,
            // greeting cleaning never fails; an empty result becomes "".
            greeting = cleanLabel(greeting, ""),
            accent = a,
        )
    }

    /** Parse `#RRGGBB` → `0xAARRGGBB` (alpha forced opaque `FF`), or 0 when absent/invalid. */
    fun parseColor(s: String): Int {
        val t = s.javaTrim()
        if (!HEX6.matches(t)) return 0
        val rgb = t.substring(1).toInt(16)
        // "#1A2B3C" becomes 0xFF1A2B3C. Alpha is forced, so a valid colour is never 0.
        return 0xFF000000.toInt() or rgb
    }

    /**
     * Collapse runs of whitespace, separator, control and format chars to a single ASCII space,
     * truncate to 40 chars *without splitting a surrogate pair*, trim, or use [fallback] if empty.
     */
    fun cleanLabel(s: String, fallback: String): String {
        val out = StringBuilder(minOf(s.length, 48))
        var lastWasSpace = true // treat start as space so leading whitespace is dropped
        var i = 0
        while (i < s.length) {
            val c = s[i]
            val type = Character.getType(c)
            val isSpace =
                c == ' ' || Character.isISOControl(c) || Character.isWhitespace(c) ||
                    type == Character.FORMAT.toInt() ||
                    type == Character.LINE_SEPARATOR.toInt() ||
                    type == Character.PARAGRAPH_SEPARATOR.toInt() ||
                    type == Character.SPACE_SEPARATOR.toInt()
            if (isSpace) {
                if (!lastWasSpace) {
                    out.append(' ')
                    lastWasSpace = true
                }
                i++
                continue
            }
            lastWasSpace = false
            // An unpaired surrogate is copied as a single char.
            if (Character.isHighSurrogate(c) && i + 1 < s.length && Character.isLowSurrogate(s[i + 1])) {
                // A pair that would cross the limit is dropped whole, so the output may stop at 39
                // chars.
                if (out.length + 2 > MAX_NAME) break
                out.append(c)
                out.append(s[i + 1])
                i += 2
            } else {
                // The limit counts UTF-16 chars, not code points.
                if (out.length + 1 > MAX_NAME) break
                out.append(c)
                i++
            }
        }
        // Trim drops the trailing space left by collapsing or by truncating right after a space.
        return out.toString().javaTrim().ifEmpty { fallback }
    }
}
