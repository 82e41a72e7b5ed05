package tv.garverio.core.spec

import tv.garverio.core.model.Profile

/** A profile set — profiles, SURE sets, and an optional upstream commit. */
public data class ProfileBundle(
    val upstreamCommit: String?,
    val profiles: List<Profile>,
    val sureSets: List<SureSet>,
)
