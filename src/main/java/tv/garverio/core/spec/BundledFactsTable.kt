/*
 * Serves per-package facts from a map that is, by default, parsed once from a bundled text
 * resource; lookups are plain map reads. Parsing rejects any line without exactly four fields and
 * any package listed twice, failing with the offending line number.
 */
package tv.garverio.core.spec

import tv.garverio.core.model.PackageName

class BundledFactsTable(
    private val facts: Map<PackageName, PackageFacts> = bundled,
) : FactsTable {

    override fun lookup(pkg: PackageName): PackageFacts? = facts[pkg]

    val size: Int get() = facts.size

    companion object {
        const val RESOURCE = "/tv/garverio/core/spec/facts.tsv"

        /**
         * Lazy, so the resource is read and parsed only on first use of the default table, and a
         * missing file or bad line throws then.
         */
        val bundled: Map<PackageName, PackageFacts> by lazy {
            val bytes = resourceBytes(RESOURCE) ?: error("facts.tsv missing from the :core:spec resources")
            parse(bytes.decodeToString())
        }

        /** Parses the facts table text into a map keyed by package; blank and `#` lines are skipped. */
        fun parse(text: String): Map<PackageName, PackageFacts> {
            val out = LinkedHashMap<PackageName, PackageFacts>()
            text.lineSequence().forEachIndexed { index, line ->
                if (line.isBlank() || line.startsWith("#")) return@forEachIndexed
                val f = line.split(*charArrayOf())
                require(f.size == 4) { "facts.tsv:${index + 1}: expected 4 fields, got ${f.size}" }
                val pkg = PackageName(f[0])
                val prev = out.put(pkg, PackageFacts(f[1], f[2], f[3]))
                // put returns the earlier entry, so a repeated package fails instead of silently
                // replacing the first.
                require(prev == null) { "facts.tsv:${index + 1}: ${f[0]} listed twice" }
            }
            return out
        }
    }
}
