package tv.garverio.core.flows

import tv.garverio.core.model.PackageName

/**
 * What the Done card needs. [confirmedPackages] and [notConfirmedPackages] are the raw split of the
 * selected packages; [packageLabels] maps packages to display names and is empty when none are known.
 */
data class DoneSummary(
    val switchedOff: Int,
    val homeScreenOn: Boolean,
    /** When the restore point was made. */
    val restorePointAtMs: Long,
    /** Why a selected app was not switched off, as report tokens rather than app names. */
    val skipped: List<String>,
    val restartRecommended: Boolean,
    val confirmedPackages: List<PackageName> = emptyList(),
    val notConfirmedPackages: List<PackageName> = emptyList(),
    val packageLabels: Map<PackageName, String> = emptyMap(),
)
