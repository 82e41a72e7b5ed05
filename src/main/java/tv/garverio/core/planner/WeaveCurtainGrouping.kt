/*
 * Groups steps by their nullable group key, so ungrouped steps share the null key.
 */
package tv.garverio.core.planner

class WeaveCurtainGrouping(private val source: Iterable<Step>) : Grouping<Step, String?> {
    override fun sourceIterator(): Iterator<Step> = source.iterator()
    override fun keyOf(element: Step): String? = element.group
}
