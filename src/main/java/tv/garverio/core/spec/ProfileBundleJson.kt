/*
 * Converts a profile bundle between its JSON text form and the domain model, in both directions.
 * decode parses the text into the nested DTO classes, checks the schema number, and maps each DTO
 * onto its model type. encode runs the reverse mapping and serialises the result. Paired
 * dto/model/profile/sureSet helpers handle each level of nesting, and both directions share the
 * single json configuration. Package names, components, enums and hashes travel as plain strings
 * and are wrapped or unwrapped at this boundary.
 */
package tv.garverio.core.spec

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import tv.garverio.core.model.Component
import tv.garverio.core.model.GroupDefault
import tv.garverio.core.model.PackageEntry
import tv.garverio.core.model.PackageGroup
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Platform
import tv.garverio.core.model.Profile
import tv.garverio.core.model.ProfileMatch
import tv.garverio.core.model.Quirk
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TestedInfo

/**
 * Reads and writes the profile bundle as JSON (schema 1).
 *
 * Components are written as flat `pkg/Activity` strings and become
 * [Component] objects on decode. Each profile carries its source sha256,
 * and the bundle records the upstream commit the profiles came from.
 */
object ProfileBundleJson {

    fun decode(text: String): ProfileBundle {
        // Parsing runs before the schema check, so a document that does not fit BundleDto fails
        // with a serialization exception rather than the schema message.
        val d = json.decodeFromString(BundleDto.serializer(), text)
        // Any schema other than 1 throws IllegalArgumentException, and no mapping is attempted.
        require(d.schema == 1) { "profiles.json schema ${d.schema} is not 1" }
        return ProfileBundle(
            upstreamCommit = d.upstreamCommit,
            profiles = d.profiles.map(::profile),
            sureSets = d.sureSets.map(::sureSet),
        )
    }

    /** Ends with exactly one trailing newline. */
    fun encode(b: ProfileBundle): String = json.encodeToString(
        BundleDto.serializer(),
        BundleDto(
            schema = 1,
            upstreamCommit = b.upstreamCommit,
            profiles = b.profiles.map(::dto),
            sureSets = b.sureSets.map { dto(it) },
        ),
    ) + "\n"

    /**
     * Components travel as `pkg/Activity`; the boundary is the FIRST '/'.
     */
    private fun component(flat: String): Component {
        // Only the first slash splits the string, so "a.b/x/Y" becomes package "a.b" with class
        // "x/Y".
        val i = flat.indexOf('/')
        // indexOf returns -1 when there is no slash and 0 when the string starts with one, and
        // both fail here. A trailing slash such as "a.b/" still passes and gives an empty class
        // part.
        require(i > 0) { "not a component: $flat" }
        return Component(PackageName(flat.substring(0, i)), flat.substring(i + 1))
    }

    private fun dto(g: PackageGroup) = GroupDto(
        id = g.id,
        title = g.title,
        default = g.default.name,
        packages = g.packages.map { EntryDto(it.name.value, it.note) },
    )

    /**
     * GroupDefault.valueOf needs the exact constant name, and an unknown or differently cased
     * value throws IllegalArgumentException.
     */
    private fun model(g: GroupDto) = PackageGroup(
        id = g.id,
        title = g.title,
        default = GroupDefault.valueOf(g.default),
        packages = g.packages.map { PackageEntry(PackageName(it.name), it.note) },
    )

    /**
     * Platform and Quirk names are checked the same strict way. Quirks and neverDisable become
     * sets, so duplicate entries in the JSON collapse into one.
     */
    private fun profile(p: ProfileDto) = Profile(
        id = p.id,
        match = ProfileMatch(
            models = p.match.models,
            devices = p.match.devices,
            brand = p.match.brand,
            sdkMin = p.match.sdkMin,
            sdkMax = p.match.sdkMax,
            fingerprintPrefix = p.match.fingerprintPrefix,
        ),
        platform = Platform.valueOf(p.platform),
        stockLaunchers = p.stockLaunchers.map(::component),
        liveTv = p.liveTv?.let(::PackageName),
        setupWraith = p.setupWraith?.let(::PackageName),
        quirks = p.quirks.map(Quirk::valueOf).toSet(),
        groups = p.groups.map(::model),
        neverDisable = p.neverDisable.map(::PackageName).toSet(),
        suggestedDock = p.suggestedDock.map(::PackageName),
        tested = p.tested?.let { TestedInfo(it.by, it.firmware, it.daysLivedWith, it.rebootTested) },
        sourceSha256 = Sha256(p.sourceSha256),
    )

    /**
     * Quirks are sorted by name, so the output does not depend on set order. neverDisable is
     * written in whatever order its set iterates.
     */
    private fun dto(p: Profile) = ProfileDto(
        id = p.id,
        match = MatchDto(
            models = p.match.models,
            devices = p.match.devices,
            brand = p.match.brand,
            sdkMin = p.match.sdkMin,
            sdkMax = p.match.sdkMax,
            fingerprintPrefix = p.match.fingerprintPrefix,
        ),
        platform = p.platform.name,
        stockLaunchers = p.stockLaunchers.map { it.flat },
        liveTv = p.liveTv?.value,
        setupWraith = p.setupWraith?.value,
        quirks = p.quirks.map { it.name }.sorted(),
        groups = p.groups.map(::dto),
        neverDisable = p.neverDisable.map { it.value },
        suggestedDock = p.suggestedDock.map { it.value },
        tested = p.tested?.let { TestedDto(it.by, it.firmware, it.daysLivedWith, it.rebootTested) },
        sourceSha256 = p.sourceSha256.value,
    )

    private fun dto(s: SureSet) = SureSetDto(
        brand = s.brand,
        profiles = s.profileIds,
        groups = s.groups.map(::dto),
        stockLaunchers = s.stockLaunchers.map { it.flat },
    )

    /**
     * The JSON key "profiles" carries the profile ids of the sure set.
     */
    private fun sureSet(s: SureSetDto) = SureSet(
        brand = s.brand,
        profileIds = s.profiles,
        groups = s.groups.map(::model),
        stockLaunchers = s.stockLaunchers.map(::component),
    )

    /**
     * With encodeDefaults, EntryDto.note is written even when it holds its default null. Unknown
     * keys are not ignored, so they make decode fail.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * schema is written as 1 on encode and must equal 1 on decode.
     */
    @Serializable
    data class BundleDto(
        val schema: Int,
        val upstreamCommit: String?,
        val profiles: List<ProfileDto>,
        val sureSets: List<SureSetDto>,
    )

    @Serializable
    data class SureSetDto(
        val brand: String,
        val profiles: List<String>,
        val groups: List<GroupDto>,
        val stockLaunchers: List<String>,
    )

    @Serializable
    data class ProfileDto(
        val id: String,
        val match: MatchDto,
        val platform: String,
        val stockLaunchers: List<String>,
        val liveTv: String?,
        val setupWraith: String?,
        val quirks: List<String>,
        val groups: List<GroupDto>,
        val neverDisable: List<String>,
        val suggestedDock: List<String>,
        val tested: TestedDto?,
        val sourceSha256: String,
    )

    @Serializable
    data class MatchDto(
        val models: List<String>,
        val devices: List<String>,
        val brand: String?,
        val sdkMin: Int?,
        val sdkMax: Int?,
        val fingerprintPrefix: String?,
    )

    /**
     * Nullable fields without defaults must still appear as keys (null is allowed) when decoding,
     * and rebootTested must be a real boolean.
     */
    @Serializable
    data class TestedDto(
        val by: String?,
        val firmware: String?,
        val daysLivedWith: Int?,
        val rebootTested: Boolean,
    )

    @Serializable
    data class GroupDto(
        val id: String,
        val title: String,
        val default: String,
        val packages: List<EntryDto>,
    )

    /**
     * note is the only field in these DTOs that has a default, so it is the only key that may be
     * left out of the input.
     */
    @Serializable
    data class EntryDto(val name: String, val note: String? = null)

    /** Classpath resource name of the bundle. */
    const val RESOURCE = "/tv/garverio/core/spec/profiles.json"
}
