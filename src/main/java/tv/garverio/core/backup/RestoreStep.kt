package tv.garverio.core.backup

import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Op

/** One change turned into a restore action. */
data class RestoreStep(
    val kind: RestoreStepKind,
    val change: ChangeRecord,
    val inverse: Op?,
    val description: String,
    val shellLines: List<String>,
    val reason: String?,
)
