package tv.garverio.core.model

/** Everything we know about one TV. */
data class Tv(
    val id: TvId,
    val nickname: String,
    val room: String?,
    val facts: DeviceFacts,
    val endpoints: List<Endpoint>,
    val lastSubnet: String?,
    val trust: TrustRecord,
    val profileId: String?,
    val level: Level,
    val launcher: LauncherState?,
    val wizard: WizardDraft?,
    val lastSeenAt: Long,
    val debugging: DebugState,
)
