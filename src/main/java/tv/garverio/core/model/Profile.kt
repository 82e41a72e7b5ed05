/*
 * Immutable description of one profile: its match rule, platform, stock launchers, package groups,
 * never-disable set, suggested dock, and source digest.
 */
package tv.garverio.core.model

data class Profile(
    val id: String,
    val match: ProfileMatch,
    val platform: Platform,
    val stockLaunchers: List<Component>,
    val liveTv: PackageName?,
    val setupWraith: PackageName?,
    val quirks: Set<Quirk>,
    val groups: List<PackageGroup>,
    val neverDisable: Set<PackageName>,
    val suggestedDock: List<PackageName>,
    val tested: TestedInfo?,
    val sourceSha256: Sha256,
)
