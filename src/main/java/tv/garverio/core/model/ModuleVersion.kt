package tv.garverio.core.model

/** One released build of a [Module]. */
data class ModuleVersion(
    val versionCode: Long,
    val versionName: String,
    val released: String,
    val artifact: ArtifactRef,
    val permissions: List<PermissionStatement>,
    val network: String,
    val minSdk: Int,
    val abis: List<String>,
    val changelog: List<String>,
)
