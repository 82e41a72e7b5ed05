package tv.garverio.core.spec

import kotlinx.serialization.json.Json

/** Parser and the bundled accessor over the metadata overlay resource. */
object ProfileMeta {

    const val RESOURCE = "/tv/garverio/core/spec/profile-meta.json"

    /**
     * Unknown keys fail decoding, so a misspelled field is an error rather than a silently ignored
     * value.
     */
    private val json = Json { ignoreUnknownKeys = false }

    fun decode(text: String): ProfileMetaFile =
        json.decodeFromString(ProfileMetaFile.serializer(), text).also {
            // Any schema other than 1 is rejected after decoding, even if the fields happened to
            // parse.
            require(it.schema == 1) { "profile-meta schema ${it.schema} is not 1" }
        }

    /** Decoded once on first access; an empty overlay if the resource is absent. */
    val bundled: ProfileMetaFile by lazy {
        ProfileMeta::class.java.getResourceAsStream(RESOURCE)?.use { stream ->
            decode(stream.readBytes().decodeToString())
        } ?: ProfileMetaFile(schema = 1, upstreamCommit = null, profiles = emptyMap())
    }
}
