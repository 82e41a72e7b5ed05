package tv.garverio.core.flows

import tv.garverio.core.model.DebugState
import tv.garverio.core.model.Level
import tv.garverio.core.model.TvId

/** One TV's card. */
data class TvCard(
    val id: TvId,
    val name: String,
    val room: String?,
    val clean: Boolean,
    val checkedAtMs: Long,
    val level: Level,
    val chip: ChipState,
    val thumbnail: ByteArray?,
    val switchedOff: Int,
    val dockNames: List<String>,
    val restorePointAtMs: Long?,
    val debugging: DebugState,
    /** Show the nudge that helps add this TV. */
    val helpAddTv: Boolean = false,
    /** The TV belongs to the owner's own home. */
    val ownHome: Boolean = false
)
