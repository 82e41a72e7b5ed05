/*
 * Orders package names ascending by comparing their value strings with compareValues.
 */
package tv.garverio.core.planner

import tv.garverio.core.model.PackageName

class LeftoversComparator : Comparator<PackageName> {
    override fun compare(a: PackageName, b: PackageName): Int =
        compareValues(a.value, b.value)
}
