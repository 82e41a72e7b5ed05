package tv.garverio.core.ops

import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Op
import tv.garverio.core.model.Sha256
import tv.garverio.core.session.TvSession

interface ConfigTransport {
  val kind: ConfigTransportKind

  /** The ops that write [config] and [wallpaper] through this transport. */
  fun writePlanSteps(config: BlobRef, wallpaper: BlobRef?): List<Op>

  /** The ops that reset both files through this transport. */
  fun resetPlanSteps(): List<Op>

  /** The digest of the config currently applied on the TV. */
  suspend fun readDigest(session: TvSession): Sha256?
}
