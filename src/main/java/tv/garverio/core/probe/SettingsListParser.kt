package tv.garverio.core.probe

/** `settings list <ns>` dumps are `key=value` lines — and values can contain `\n`.
 *  Model: a key line is `name=value`; any other non-empty line is a continuation of the
 *  previous value. */
object SettingsListParser {
    private val LINE = Regex("""^([A-Za-z0-9_.:-]{1,128})=(.*)$""")

    fun parse(lines: Sequence<String>): Map<String, String?> {
        val out = LinkedHashMap<String, StringBuilder?>()
        var last: String? = null
        for (l in skipLong(lines)) {
            val m = LINE.matchEntire(l)
            if (m != null) {
                last = m.groupValues[1]
                val v = m.groupValues[2]
                // Lines without a key before them are dropped.
                out[last] = if (v == "null") null else StringBuilder(v)   // String.valueOf(null) == "null"
            } else if (last != null && l.isNotEmpty()) {
                // After a literal "null" value the entry is null, so getOrPut starts a fresh
                // builder and the value begins with '\n'.
                val sb = out.getOrPut(last) { StringBuilder() }!!
                // The +1 counts the newline. An oversized line is skipped, but later shorter ones
                // can still fit.
                if (sb.length + 1 + l.length <= VALUE_CAP) sb.append('\n').append(l)
            }
        }
        return out.mapValues { it.value?.toString() }
    }

    /** Upper bound on an accumulated multi-line value; continuation lines beyond it are dropped. */
    const val VALUE_CAP = 64 * 1024
}
