package tv.garverio.core.model

/** One add-on of the verified index; [versions] are newest first. */
data class Module(
    val id: String,
    val name: String,
    val oneLine: String,
    val description: String,
    val pkg: PackageName,
    val type: String,
    val tier: Tier,
    val publisher: String,
    val source: String,
    val licence: String,
    val accent: String?,
    val artwork: String?,
    val versions: List<ModuleVersion>,
)
