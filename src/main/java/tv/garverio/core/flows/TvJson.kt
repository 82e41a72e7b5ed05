/*
 * Converts a Tv to compact JSON bytes and back, and checks a schema number so that files in any
 * other layout are refused. encode builds a JsonObject tree with obj and wrap, and each nested
 * part (facts, endpoints, trust, launcher, wizard) has its own writer. decode reads the same keys
 * with small typed readers that treat a missing key and an explicit JSON null alike. Required
 * fields throw when absent, and optional ones fall back to defaults. The two sides share only the
 * key names and SCHEMA, so a key renamed on one side must be renamed on the other.
 */
package tv.garverio.core.flows

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import tv.garverio.core.model.DebugState
import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.Endpoint
import tv.garverio.core.model.LauncherState
import tv.garverio.core.model.Level
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TrustRecord
import tv.garverio.core.model.Tv
import tv.garverio.core.model.TvId
import tv.garverio.core.model.WizardDraft

/**
 * Hand-built codec for `tv.json`, the persisted per-device state.
 */
object TvJson {

    /**
     * decode accepts only this value, so a file written with any other number fails with
     * IllegalArgumentException instead of being read.
     */
    const val SCHEMA = 1

    /**
     * With prettyPrint off, the output has no line breaks or indentation; all other settings are
     * the library defaults.
     */
    private val json = Json { prettyPrint = false }

    /**
     * obj keeps pairs in the order given, so keys always come out in this order. Null values are
     * written as explicit JSON null rather than left out, enums are stored by name, and wrapper
     * types are stored as their inner value.
     */
    fun encode(tv: Tv): ByteArray =
        json.encodeToString(
            JsonElement.serializer(),
            obj(
                "schema" to wrap(SCHEMA),
                "id" to wrap(tv.id.value),
                "nickname" to wrap(tv.nickname),
                "room" to wrap(tv.room),
                "facts" to facts(tv.facts),
                "endpoints" to JsonArray(tv.endpoints.map(::endpoint)),
                "lastSubnet" to wrap(tv.lastSubnet),
                "trust" to obj(
                    "adbKeyId" to wrap(tv.trust.adbKeyId),
                    "tlsCertSha256" to wrap(tv.trust.tlsCertSha256?.value),
                    "firstConnectedAt" to wrap(tv.trust.firstConnectedAt),
                    "pairedAt" to wrap(tv.trust.pairedAt),
                ),
                "profileId" to wrap(tv.profileId),
                "level" to wrap(tv.level.name),
                "launcher" to (tv.launcher?.let {
                    // A null launcher is written as JSON null, and decode's objOrNull turns that
                    // back into null.
                    obj(
                        "versionCode" to wrap(it.versionCode),
                        "signer" to wrap(it.signer.value),
                        "overlayDigest" to wrap(it.overlayDigest?.value),
                        "ourOverlayDigest" to wrap(it.ourOverlayDigest?.value),
                    )
                } ?: JsonNull),
                "wizard" to (tv.wizard?.let { d ->
                    obj(
                        "step" to wrap(d.step),
                        "level" to wrap(d.level.name),
                        "kept" to JsonArray(d.kept.map { wrap(it.value) }),
                        "extraOff" to JsonArray(d.extraOff.map { wrap(it.value) }),
                        "dock" to (d.dock?.let { dock -> JsonArray(dock.map { wrap(it.value) }) } ?: JsonNull),
                        "themeId" to wrap(d.themeId),
                        "keepDebuggingOn" to wrap(d.keepDebuggingOn),
                        "planId" to wrap(d.planId?.value),
                        "updatedAtMs" to wrap(d.updatedAtMs),
                        "curtain" to wrap(d.curtain),
                    )
                } ?: JsonNull),
                "lastSeenAt" to wrap(tv.lastSeenAt),
                "debugging" to wrap(tv.debugging.name),
            ),
        ).encodeToByteArray()

    /**
     * Throws on malformed input rather than returning a partial Tv: getValue fails when trust,
     * facts or endpoints is missing, !! fails when id, nickname or level is missing, and valueOf
     * fails on an unknown enum name.
     */
    fun decode(bytes: ByteArray): Tv {
        val o = json.parseToJsonElement(bytes.decodeToString()).jsonObject
        // A missing schema key makes int return null, which is not equal to SCHEMA, so that case
        // is rejected as well.
        require(int(o, "schema") == SCHEMA) { "unknown tv.json schema" }
        val trust = o.getValue("trust").jsonObject
        // Optional fields take defaults when absent: curtain becomes true, keepDebuggingOn becomes
        // false and debugging becomes UNKNOWN. A wizard dock that is missing or null becomes null,
        // but an empty array becomes an empty list. The kept and extraOff lists are turned into
        // sets, so repeated packages collapse into one.
        return Tv(
            id = TvId(str(o, "id")!!),
            nickname = str(o, "nickname")!!,
            room = str(o, "room"),
            facts = facts(o.getValue("facts").jsonObject),
            endpoints = o.getValue("endpoints").jsonArray.map { endpoint(it.jsonObject) },
            lastSubnet = str(o, "lastSubnet"),
            trust = TrustRecord(
                adbKeyId = str(trust, "adbKeyId") ?: "",
                tlsCertSha256 = str(trust, "tlsCertSha256")?.let(::Sha256),
                firstConnectedAt = long(trust, "firstConnectedAt") ?: 0L,
                pairedAt = long(trust, "pairedAt"),
            ),
            profileId = str(o, "profileId"),
            level = Level.valueOf(str(o, "level")!!),
            launcher = objOrNull(o, "launcher")?.let {
                // signer is required whenever a launcher object is present, while versionCode
                // falls back to 0.
                LauncherState(
                    versionCode = long(it, "versionCode") ?: 0L,
                    signer = Sha256(str(it, "signer")!!),
                    overlayDigest = str(it, "overlayDigest")?.let(::Sha256),
                    ourOverlayDigest = str(it, "ourOverlayDigest")?.let(::Sha256),
                )
            },
            wizard = objOrNull(o, "wizard")?.let { w ->
                WizardDraft(
                    step = int(w, "step") ?: 0,
                    level = Level.valueOf(str(w, "level")!!),
                    kept = strings(w, "kept").map(::PackageName).toSet(),
                    extraOff = strings(w, "extraOff").map(::PackageName).toSet(),
                    dock = if (w["dock"] is JsonArray) strings(w, "dock").map(::PackageName) else null,
                    themeId = str(w, "themeId"),
                    keepDebuggingOn = bool(w, "keepDebuggingOn") ?: false,
                    planId = str(w, "planId")?.let(::PlanId),
                    updatedAtMs = long(w, "updatedAtMs") ?: 0L,
                    curtain = bool(w, "curtain") ?: true,
                )
            },
            lastSeenAt = long(o, "lastSeenAt") ?: 0L,
            debugging = DebugState.valueOf(str(o, "debugging") ?: "UNKNOWN"),
        )
    }

    /**
     * adbFeatures is sorted before writing, so the output does not depend on the iteration order
     * of the set; abis keeps its list order.
     */
    private fun facts(f: DeviceFacts) = obj(
        "brand" to wrap(f.brand),
        "manufacturer" to wrap(f.manufacturer),
        "model" to wrap(f.model),
        "device" to wrap(f.device),
        "serialLast4" to wrap(f.serialLast4),
        "sdk" to wrap(f.sdk),
        "release" to wrap(f.release),
        "fingerprint" to wrap(f.fingerprint),
        "abis" to JsonArray(f.abis.map { wrap(it) }),
        "ramMb" to wrap(f.ramMb),
        "hasGms" to wrap(f.hasGms),
        "adbSecure" to wrap(f.adbSecure),
        "adbFeatures" to JsonArray(f.adbFeatures.sorted().map { wrap(it) }),
        "installRefusal" to wrap(f.installRefusal),
        "locale" to wrap(f.locale),
    )

    /**
     * Every device fact is optional on read. Text fields become empty strings, numbers become 0,
     * and the flags become false, except adbSecure, which becomes true.
     */
    private fun facts(o: JsonObject) = DeviceFacts(
        brand = str(o, "brand") ?: "",
        manufacturer = str(o, "manufacturer") ?: "",
        model = str(o, "model") ?: "",
        device = str(o, "device") ?: "",
        serialLast4 = str(o, "serialLast4") ?: "",
        sdk = int(o, "sdk") ?: 0,
        release = str(o, "release") ?: "",
        fingerprint = str(o, "fingerprint") ?: "",
        abis = strings(o, "abis"),
        ramMb = int(o, "ramMb") ?: 0,
        hasGms = bool(o, "hasGms") ?: false,
        adbSecure = bool(o, "adbSecure") ?: true,
        adbFeatures = strings(o, "adbFeatures").toSet(),
        installRefusal = bool(o, "installRefusal") ?: false,
        locale = str(o, "locale") ?: "",
    )

    /**
     * The kind key, "plain" or "tls", tells the reader which Endpoint subtype to rebuild.
     */
    private fun endpoint(e: Endpoint): JsonObject =
        when (e) {
            is Endpoint.PlainTcp -> obj("kind" to wrap("plain"), "host" to wrap(e.host), "port" to wrap(e.port))
            is Endpoint.Tls -> obj(
                "kind" to wrap("tls"), "host" to wrap(e.host), "port" to wrap(e.port),
                "serviceName" to wrap(e.serviceName),
            )
        }

    /**
     * Any kind other than "tls", including a missing kind, is read as PlainTcp.
     */
    private fun endpoint(o: JsonObject): Endpoint =
        if (str(o, "kind") == "tls") {
            // For TLS the host and port are both required; a missing serviceName stays null.
            Endpoint.Tls(str(o, "host")!!, int(o, "port")!!, str(o, "serviceName"))
        } else {
            // A plain endpoint without a port gets 5555, so {"kind":"plain","host":"tv"} becomes
            // PlainTcp("tv", 5555).
            Endpoint.PlainTcp(str(o, "host")!!, int(o, "port") ?: 5555)
        }

    // --- helpers ---

    private fun obj(vararg pairs: Pair<String, JsonElement>): JsonObject =
        JsonObject(linkedMapOf(*pairs))

    /**
     * Maps a null to JSON null so that the key is still written.
     */
    private fun wrap(v: String?): JsonElement = if (v == null) JsonNull else JsonPrimitive(v)
    /**
     * Covers both Int and Long fields, and a null becomes JSON null.
     */
    private fun wrap(v: Number?): JsonElement = if (v == null) JsonNull else JsonPrimitive(v)
    private fun wrap(v: Boolean): JsonElement = JsonPrimitive(v)

    /**
     * JsonNull is itself a JsonPrimitive, so it is filtered out here so that an explicit null
     * reads the same as a missing key; an array or object value also gives null.
     */
    private fun prim(o: JsonObject, k: String): JsonPrimitive? =
        (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }

    /**
     * Returns the text of any primitive, so a number stored under a string key is still read, as
     * its digits.
     */
    private fun str(o: JsonObject, k: String): String? = prim(o, k)?.content
    /**
     * A present value that is not an integer, or that is out of Int range, throws instead of
     * giving null, so the caller's ?: default does not apply to it.
     */
    private fun int(o: JsonObject, k: String): Int? = prim(o, k)?.int
    private fun long(o: JsonObject, k: String): Long? = prim(o, k)?.long
    /**
     * As with int, a present value that is not a boolean throws rather than falling back to the
     * caller's default.
     */
    private fun bool(o: JsonObject, k: String): Boolean? = prim(o, k)?.boolean
    /**
     * Returns null for a missing key, for JSON null or for any value that is not an object.
     */
    private fun objOrNull(o: JsonObject, k: String): JsonObject? = o[k] as? JsonObject

    /**
     * A missing key or a value that is not an array gives an empty list; an element that is itself
     * an array or object makes jsonPrimitive throw.
     */
    private fun strings(o: JsonObject, k: String): List<String> =
        (o[k] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
}
