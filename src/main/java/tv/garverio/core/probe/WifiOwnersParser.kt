package tv.garverio.core.probe

/** Parser for a saved-network dump with `cname=` owner lines.
 *
 *    - `listed` is true only when a "Configured networks Begin" line is followed by a
 *      "Configured networks End" line.
 *    - `ID: <n> SSID` rows are counted while the section is open.
 *    - A `cname=` value counts as an owner only if it looks like a package name, optionally
 *      followed by `:` and a number. */
object WifiOwnersParser {
    /**
     * At least one dot is required, so a bare word is never an owner.
     */
    private val OWNER = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z0-9_]+)+(:[0-9]{1,7})?$""")       // package[:number]
    private val NETWORK = Regex("""^ID: -?[0-9]+ SSID$""")           // network row

    fun parse(lines: Sequence<String>): SavedWifi {
        val owners = linkedSetOf<String>()
        var begin = false; var end = false; var networks = 0
        // Only the text up to the first space is kept. For example, "cname=com.a.b:1010 x" gives
        // "com.a.b:1010".
        skipLong(lines).forEach { raw -> val t = raw.trim()
            when {
                t == "Configured networks Begin" -> begin = true
                // An End seen before any Begin leaves `end` false. Once true, it stays true.
                t == "Configured networks End" -> end = begin
                // Rows outside an open section aren't counted.
                NETWORK.matches(t) -> if (begin && !end) networks++
                t.startsWith("cname=") -> t.removePrefix("cname=").substringBefore(' ')
                    .let { if (OWNER.matches(it)) owners.add(it) }
            } }
        return SavedWifi(listed = begin && end, networks, owners)
    }
}
