package tv.garverio.core.engine

import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Component
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.Sha256
import tv.garverio.core.ops.ConfigTransport
import tv.garverio.core.ops.ConfigTransportKind
import tv.garverio.core.probe.Prober
import tv.garverio.core.session.TvSession

// File-overlay home config transport: the digest of the live `config.json` is read to verify,
// and the write/reset plans push/remove the overlay files and restart the launcher.
class FileOverlayTransport(
    private val prober: Prober,
    private val launcher: Component = Component(PackageName("com.gathin.tvhome"), ".MainActivity"),
) : ConfigTransport {
    override val kind = ConfigTransportKind.FILE_OVERLAY

    override suspend fun readDigest(session: TvSession): Sha256? = prober.fileSha256(session, CONFIG)

    override fun writePlanSteps(config: BlobRef, wallpaper: BlobRef?): List<Op> = buildList {
        // Both size checks run before any step is added, so an empty or oversized file throws
        // instead of yielding a partial plan.
        require(config.size in 1..MAX_CONFIG_BYTES) { "config.json must be 1 to $MAX_CONFIG_BYTES bytes" }
        require(wallpaper == null || wallpaper.size in 1..MAX_WALLPAPER_BYTES) {
            "wallpaper.jpg must be 1 to $MAX_WALLPAPER_BYTES bytes"
        }
        add(Op.StartActivity(launcher, wait = true))
        add(Op.Mkdir(RemoteDir.OVERLAY))
        add(Op.PushAsset(config, CONFIG, config.sha256))
        if (wallpaper != null) add(Op.PushAsset(wallpaper, WALLPAPER, wallpaper.sha256))
        else add(Op.RemoveFile(WALLPAPER))     // reset the wallpaper section too, not just config
        add(Op.RestartHome(launcher))
    }

    /**
     * Reset removes both overlay files but leaves the overlay directory in place.
     */
    override fun resetPlanSteps(): List<Op> = listOf(
        Op.RemoveFile(CONFIG), Op.RemoveFile(WALLPAPER), Op.RestartHome(launcher))

    companion object {
        val CONFIG = RemotePath(RemoteDir.OVERLAY, listOf("config.json"))
        val WALLPAPER = RemotePath(RemoteDir.OVERLAY, listOf("wallpaper.jpg"))

        // Size limits, in bytes, for the pushed overlay files.
        const val MAX_CONFIG_BYTES = 65536L
        const val MAX_WALLPAPER_BYTES = 307200L
    }
}
