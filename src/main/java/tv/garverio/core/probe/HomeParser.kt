package tv.garverio.core.probe

import tv.garverio.core.model.Component
import tv.garverio.core.model.HomeClaimant

object HomeParser {
    /** Every HOME claimant with its priority. */
    fun parse(lines: Sequence<String>): List<HomeClaimant> {
        val out = ArrayList<HomeClaimant>()
        var priority: Int? = null
        for (raw in capped(ProbeStage.HOME, lines)) {
            val l = raw.trim()
            val pm = PRIORITY.find(l)
            // A priority applies only to the next bare component and is then cleared. A component
            // with no pending priority is ignored.
            if (pm != null) { priority = pm.groupValues[1].toInt(); continue }
            val p = priority ?: continue
            if ('/' in l && ' ' !in l) {                       // a bare component: a slash and no spaces
                // A repeated component keeps its first priority.
                component(l)?.let { if (out.none { x -> x.component == it }) out.add(HomeClaimant(it, p)) }
                priority = null
            }
        }
        return out
    }

    /**
     * RESOLVED home = the LAST bare component across the WHOLE output, or null when there is none.
     */
    fun parseResolved(lines: Sequence<String>): Component? =
        capped(ProbeStage.HOME, lines)
            .map { it.trim() }
            .filter { '/' in it && ' ' !in it && !it.startsWith("priority=") }
            .lastOrNull()?.let(::component)

    /**
     * At most nine digits always fits an Int, and a space must follow.
     */
    private val PRIORITY = Regex("^priority=(-?\\d{1,9}) ")
}
