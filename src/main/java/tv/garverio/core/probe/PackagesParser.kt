package tv.garverio.core.probe

object PackagesParser {

    /** What `pm list packages -f` says about one package: its name, and the apk path when
     *  the listing gave one.
     */
    data class Listed(val name: String, val path: String?)

    /** Parses a `pm list packages -f` body. Blank lines are skipped; a line that is not a
     *  `package:` line, or whose name is not a package name, is an error. A name listed twice
     *  keeps its first entry.
     */
    fun parse(lines: Sequence<String>): List<Listed> {
        val out = mutableListOf<Listed>()
        val seen = mutableSetOf<String>()
        for (line in capped(ProbeStage.PACKAGES, lines)) {
            val t = line.trim()
            if (t.isEmpty()) continue
            if (!t.startsWith("package:")) {
                // The quoted text is cut to 80 characters so a long line cannot bloat the error.
                throw ProbeException(ProbeStage.PACKAGES, "unexpected line: ${t.take(80)}")
            }
            val body = t.removePrefix("package:")
            val eq = body.lastIndexOf('=') // apk paths may contain '='; the name may not
            val path: String?
            val name: String
            // A line that starts with '/' and has an '=' splits at the last '='. For example,
            // "package:/data/app/a=b/base.apk=com.x" gives the path "/data/app/a=b/base.apk" and
            // the name "com.x".
            if (eq >= 0 && body.startsWith("/")) {
                path = body.substring(0, eq)
                name = body.substring(eq + 1)
            } else {
                // Not a path: such a line carries only the package name.
                path = null
                name = body
            }
            if (!NAME.matches(name)) {
                throw ProbeException(ProbeStage.PACKAGES, "not a package name: ${name.take(80)}")
            }
            // A repeated name is dropped, so the first path listed for it is the one kept.
            if (seen.add(name)) out.add(Listed(name, path))
        }
        return out
    }

    // The package-name shape accepted from the listing.
    private val NAME = Regex("^[A-Za-z][A-Za-z0-9_.]{0,254}$")
}
