package tv.garverio.core.probe

import tv.garverio.core.model.PackageName

// The packages of every bare component in the launcher output. Capped like every other parser. Pure; usable offline.
object LaunchableParser {
    fun parse(lines: Sequence<String>): Set<PackageName> {
        // This keeps first-seen order, one entry per package.
        val pkgs = LinkedHashSet<PackageName>()
        for (raw in capped(ProbeStage.LAUNCHER, lines)) {
            val l = raw.trim()
            if (l.startsWith("priority=") || '/' !in l || ' ' in l) continue   // only bare components: a slash and no spaces
            // Lines that component() cannot parse are skipped.
            component(l)?.let { pkgs.add(it.pkg) }
        }
        return pkgs
    }
}
