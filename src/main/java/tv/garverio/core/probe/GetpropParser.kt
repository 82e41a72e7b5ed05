/*
 * Maps getprop lines shaped [key]: [value] into an ordered map, skipping other lines; a repeated
 * key keeps its last value.
 */
package tv.garverio.core.probe

internal object GetpropParser {

    private val LINE = Regex("""^\[([A-Za-z0-9_.:-]{1,256})\]: \[(.*)\]$""")

    fun parse(lines: Sequence<String>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (l in capped(ProbeStage.FACTS, lines)) {
            val m = LINE.matchEntire(l) ?: continue
            out[m.groupValues[1]] = m.groupValues[2]
        }
        return out
    }
}
