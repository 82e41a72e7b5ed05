/*
 * Parses dumpsys package text into per-package facts, keyed and ordered by first appearance. A
 * header line flushes the previous record and opens a new one; the lines after it fill in code
 * path, version code, flags and the User 0 state. Parsing ends at the hidden system packages
 * section.
 */
package tv.garverio.core.probe

internal object DumpsysPackageParser {

    data class Info(
        val name: String,
        val codePath: String?,
        val versionCode: Long?,
        val flags: Set<String>,
        val installed: Boolean?,
        val enabled: Int?,
    )

    private val HEAD = Regex("""^ +Package \[([A-Za-z][A-Za-z0-9_.]{0,254})\] \([0-9a-f]+\):$""")
    private val CODE = Regex("""^ +codePath=(\S+)$""")
    private val VERSION = Regex("""^ +versionCode=(-?\d{1,19})\b""")
    private val FLAGS = Regex("""^ +pkgFlags=\[ ?([A-Z_ ]*?) ?\]$""")
    private val USER0 = Regex("""^ +User 0: .*""")
    private val INSTALLED = Regex("""\binstalled=(true|false)\b""")
    private val ENABLED = Regex("""\benabled=(\d)\b""")

    fun parse(lines: Sequence<String>): Map<String, Info> {
        val out = LinkedHashMap<String, Info>()
        var cur: Info? = null
        fun flush() {
            val c = cur
            // A package seen twice keeps its first record.
            if (c != null && c.name !in out) out[c.name] = c
            cur = null
        }
        for (l in skipLong(lines)) {
            // Stop at the hidden system packages section.
            if (l.startsWith("Hidden system packages:")) break
            val head = HEAD.matchEntire(l)
            if (head != null) {
                flush()
                cur = Info(head.groupValues[1], null, null, emptySet(), null, null)
                continue
            }
            // Lines before the first header are ignored.
            val c = cur ?: continue
            // The chain tries each pattern in turn, so a line updates at most one field.
            CODE.matchEntire(l)?.let { cur = c.copy(codePath = it.groupValues[1]); return@let } ?: run {
                // VERSION is searched with find and ends at a word boundary, so text after the
                // number is allowed; an out-of-range value becomes null.
                VERSION.find(l)?.let { cur = c.copy(versionCode = it.groupValues[1].toLongOrNull()); return@let } ?: run {
                    FLAGS.matchEntire(l)?.let {
                        cur = c.copy(flags = it.groupValues[1].split(' ').filter(String::isNotEmpty).toSet()); return@let
                    } ?: run {
                        // Only the first User 0 line counts; a missing installed or enabled key
                        // leaves that field null.
                        if (USER0.matches(l) && c.installed == null && c.enabled == null) {
                            cur = c.copy(
                                installed = INSTALLED.find(l)?.groupValues?.get(1)?.toBooleanStrict(),
                                enabled = ENABLED.find(l)?.groupValues?.get(1)?.toInt(),
                            )
                        }
                    }
                }
            }
        }
        flush()
        return out
    }
}
