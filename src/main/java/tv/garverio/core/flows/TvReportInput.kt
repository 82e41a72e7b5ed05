package tv.garverio.core.flows

import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Snapshot
import tv.garverio.core.spec.ProfileResolution

/** Inputs for building one TV's report. */
data class TvReportInput(
    val about: AppAbout,
    val snapshot: Snapshot,
    /** Resolved profile; null = none. */
    val profile: ProfileResolution?,
    val home: HomeDecision?,
    /** Apps this app turned off. */
    val switchedOffByApp: Set<PackageName> = emptySet()
)
