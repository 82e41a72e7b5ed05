package tv.garverio.core.planner

import tv.garverio.core.model.Op
import tv.garverio.core.model.Prior
import tv.garverio.core.ops.FailurePolicy
import tv.garverio.core.ops.Rendered

/**
 * One readable step of the plan.
 */
data class Step(
    val index: Int,
    val op: Op,
    val rendered: Rendered,
    /** What was true before this step, when recorded. */
    val prior: Prior?,
    val group: String?,
    /** The sentence that explains this step. */
    val narration: String,
    /** How the sweep is to treat this step if it fails. */
    val onFailure: FailurePolicy,
)
