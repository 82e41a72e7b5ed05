package tv.garverio.core.probe

import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Component
import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.HomeResolution
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.session.TvSession

/** The read side of the device protocol. Every method reads the device through a [TvSession].
 */
interface Prober {
    /** The device's boot identity. */
    @Throws(ProbeException::class)
    suspend fun bootId(session: TvSession): String

    /** The device facts. */
    suspend fun facts(session: TvSession): DeviceFacts

    /** Snapshot the device, reporting each stage to [onStage] as it is reached. */
    suspend fun snapshot(session: TvSession, reason: SnapshotReason, onStage: (ProbeStage) -> Unit = {}): Snapshot

    /** The free space on `/data`, in megabytes. */
    @Throws(ProbeException::class)
    suspend fun freeDataMb(session: TvSession): Int

    /** The currently focused home component, if any. */
    suspend fun homeFocus(session: TvSession): Component?

    /** How home currently resolves on the device. */
    suspend fun homeNow(session: TvSession): HomeResolution

    /** Tries installing the no-op apk and reports whether the device refused it. */
    suspend fun installRefusal(session: TvSession, noopApk: BlobRef): Boolean

    /** The sha256 of the file at [path] on the device. */
    suspend fun fileSha256(session: TvSession, path: RemotePath): Sha256?

    /** The sha256 of the installed `base.apk` for [pkg]. */
    suspend fun installedSha256(session: TvSession, pkg: PackageName): Sha256?

    /** Whether a watchdog whose argv carries [token] is running right now. */
    suspend fun watchdogAlive(session: TvSession, token: String): Boolean

    /** A PNG screenshot of the device screen. */
    suspend fun screenshot(session: TvSession): ByteArray?
}
