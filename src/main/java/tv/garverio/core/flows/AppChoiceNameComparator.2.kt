package tv.garverio.core.flows

/** Orders app choices case-insensitively by name. */
class AppChoiceNameComparator : Comparator<AppChoice> {
    /**
     * Names differing only in case compare as equal, e.g. "News" and "NEWS".
     */
    override fun compare(a: AppChoice, b: AppChoice): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
