package tv.garverio.core.spec

import tv.garverio.core.model.GroupDefault
import tv.garverio.core.model.PackageEntry
import tv.garverio.core.model.PackageGroup
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Profile

/**
 * Turns brand-specific [Profile]s into [SureSet]s: only brands with at least [MIN_PROFILES]
 * profiles are kept, and a package becomes a default when at least that many votes from
 * disable-by-default groups of the brand's profiles agree on it.
 */
object SureSetGenerator {

    /** Minimum number of brand profiles (and votes) needed before a package is disabled by default. */
    const val MIN_PROFILES = 3

    fun generate(profiles: List<Profile>, minProfiles: Int = MIN_PROFILES): List<SureSet> {
        // A package marked never-disable in any profile, whatever its brand, is kept out of every
        // set.
        val neverTouch = profiles.flatMap { it.neverDisable }.toSet()

        return profiles
            .filter { it.match.brand != null }
            .groupBy { it.match.brand!!.lowercase() }
            .filterValues { it.size >= minProfiles }
            .toSortedMap()
            .map { (_, brandProfiles) ->
                val brand = brandProfiles.first().match.brand!!

                var votes = LinkedHashMap<PackageName, Int>()              // package -> number of votes
                val entryByPackage = LinkedHashMap<PackageName, Pair<PackageGroup, PackageEntry>>()
                val groupVotes = LinkedHashMap<PackageName, MutableMap<String, Int>>()  // package -> (group id -> votes)

                for (profile in brandProfiles) {
                    val seenInProfile = profile.groups
                        .filter { it.default == GroupDefault.DISABLE }
                        .flatMap { group -> group.packages.map { group to it } }
                    val countedInProfile = HashSet<PackageName>()
                    for ((group, entry) in seenInProfile) {
                        // Votes are counted per profile, so a package listed in two disable groups
                        // of one profile adds one vote.
                        if (countedInProfile.add(entry.name)) votes[entry.name] = (votes[entry.name] ?: 0) + 1
                        // The note comes from the first listing met in profile order.
                        entryByPackage.putIfAbsent(entry.name, group to entry)
                        val vote = groupVotes.getOrPut(entry.name) { LinkedHashMap() }
                        vote[group.id] = (vote[group.id] ?: 0) + 1
                    }
                }

                val unanimous = votes.filter { (pkg, n) -> n >= minProfiles && pkg !in neverTouch }.keys

                // Place every agreed package in its most-voted group; ties go to the earlier category.
                val byGroup = LinkedHashMap<String, MutableList<PackageEntry>>()
                val groupTitle = HashMap<String, String>()
                for (pkg in unanimous) {
                    // With votes {a: 2, b: 2}, the id with the lower order() wins.
                    val winner = groupVotes.getValue(pkg).entries
                        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }
                            .thenBy { order(it.key) })
                        .first().key
                    byGroup.getOrPut(winner) { mutableListOf() }
                        .add(PackageEntry(pkg, entryByPackage.getValue(pkg).second.note))
                    groupTitle.putIfAbsent(winner,
                        brandProfiles.asSequence().flatMap { it.groups.asSequence() }.first { it.id == winner }.title)
                }

                val groups = byGroup.entries
                    .sortedBy { order(it.key) }
                    .map { (id, pkgs) ->
                        PackageGroup(id, groupTitle.getValue(id), GroupDefault.DISABLE, pkgs.sortedBy { it.name })
                    }

                // distinct() keeps first occurrences, so profile launchers come before the generic
                // ones.
                val launchers = (brandProfiles.flatMap { it.stockLaunchers } + KnownLaunchers.generic).distinct()

                SureSet(brand, brandProfiles.map { it.id }.sorted(), groups, launchers)
            }
    }

    /**
     * Returns -1 when no category matches, so unknown group ids sort ahead of every known one; an
     * id ending in "-optional" takes the same position as its base category.
     */
    internal fun order(groupId: String): Int =
        ProfileCategory.entries.indexOfFirst { groupId.removeSuffix("-optional") == it.id }
}
