package tv.garverio.core.flows

import tv.garverio.core.model.Op

/** The most recent failed step. */
data class LastFailure(
    val op: Op,
    val exit: Int?,
    val stderrHead: String,
    val undo: Boolean,
)
