package tv.garverio.core.model

/**
 * A point-in-time picture of the TV.
 */
data class Snapshot(
    val tvId: TvId,
    val takenAtMs: Long,
    val reason: SnapshotReason,
    val facts: DeviceFacts,
    val packages: Map<PackageName, PackageState>,
    val home: HomeResolution,
    val settings: Map<SettingKey, String?>,
    val ime: Component?,
    val screensaver: List<Component>,
    val launcherOverlay: ByteArray?,
    val hdmi: List<HdmiSource>,
    val contentHash: Sha256,
)
