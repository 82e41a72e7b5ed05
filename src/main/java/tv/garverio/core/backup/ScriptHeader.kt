package tv.garverio.core.backup

import tv.garverio.core.model.TvId

/** Header data shared by the restore scripts. */
internal data class ScriptHeader(
    val tvId: TvId,
    val tvName: String,
    val model: String,
    val madeOn: String,          // yyyy-MM-dd
    val appVersion: String,
)
