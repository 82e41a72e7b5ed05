package tv.garverio.core.flows

import java.util.Locale

/** Orders app choices by name, case-insensitively. */
internal class AppChoiceNameComparator : Comparator<AppChoice> {
    /**
     * Locale.ROOT keeps the order the same in any device language; names differing only by case
     * compare equal.
     */
    override fun compare(a: AppChoice, b: AppChoice): Int =
        compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
