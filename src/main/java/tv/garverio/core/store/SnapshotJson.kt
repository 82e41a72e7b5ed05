/*
 * Turns a Snapshot into compact JSON bytes and back, and computes and checks its SHA-256 content
 * hash. canonical and hash both go through encode, which differ only in whether the stored hash
 * field is written or blanked, so the hash never covers itself. decode parses, checks the schema
 * number, rebuilds every nested model through the paired private helpers, then recomputes the hash
 * and rejects bytes whose stored hash differs. The encode/decode helper pairs share field names,
 * and the matching helpers must agree on names and value forms for a round trip to work.
 */
package tv.garverio.core.store

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import tv.garverio.core.model.Component
import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.HdmiSource
import tv.garverio.core.model.HomeClaimant
import tv.garverio.core.model.HomeResolution
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PackageState
import tv.garverio.core.model.SettingKey
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.Snapshot
import tv.garverio.core.model.SnapshotReason
import tv.garverio.core.model.TvId

/**
 * The serializer for a [Snapshot]. Every field is written by hand from
 * [JsonElement], and map entries and ADB features are sorted, so the same
 * snapshot always encodes to the same bytes and therefore the same hash.
 */
object SnapshotJson {
    /**
     * Written into every encoding and required to match exactly on decode, so a snapshot with any
     * other schema number is rejected before its fields are read.
     */
    const val SCHEMA = 1

    /**
     * Used only for parsing; encoding relies on JsonObject.toString, which writes compact JSON.
     */
    private val json = Json

    /** Canonical bytes: sorted keys, compact, including the stored hash field. */
    fun canonical(s: Snapshot): ByteArray = encode(s, blankHash = false)

    /** Hash over the encoding with the stored hash field blanked. */
    fun hash(s: Snapshot): Sha256 = Sha256(sha256Hex(encode(s, blankHash = true)))

    fun decode(bytes: ByteArray): Snapshot =
        json.parseToJsonElement(bytes.decodeToString()).jsonObject.let { o ->
            val schema = o.int("schema")
            // A schema mismatch throws IllegalArgumentException here, before any field is read.
            require(schema == SCHEMA) { "snapshot schema $schema is not $SCHEMA" }

            val snapshot = Snapshot(
                tvId = TvId(o.str("tvId")),
                takenAtMs = o.long("takenAtMs"),
                reason = SnapshotReason.valueOf(o.str("reason")),
                facts = facts(o.obj("facts")),
                packages = o.obj("packages").entries.associate { (k, v) ->
                    PackageName(k) to pkgState(v.jsonObject)
                },
                home = HomeResolution(
                    resolved = o.obj("home").strOrNull("resolved")?.let { component(it) },
                    claimants = o.obj("home").arr("claimants").map {
                        // Claimants keep their stored order, since encode writes them unsorted.
                        HomeClaimant(component(it.jsonObject.str("component")), it.jsonObject.int("priority"))
                    },
                ),
                settings = o.obj("settings").entries.associate { (k, v) ->
                    SettingKey.valueOf(k) to if (v is JsonNull) null else v.jsonPrimitive.content
                },
                ime = o.strOrNull("ime")?.let { component(it) },
                screensaver = o.arr("screensaver").map { component(it.jsonPrimitive.content) },
                launcherOverlay = o.strOrNull("launcherOverlay")?.let { Base64.getDecoder().decode(it) },
                hdmi = o.arr("hdmi").map {
                    val h = it.jsonObject
                    HdmiSource(
                        port = h.int("port"),
                        cecName = h.strOrNull("cecName"),
                        tifInputId = h.strOrNull("tifInputId"),
                        behindSwitch = h.bool("behindSwitch"),
                    )
                },
                contentHash = Sha256(o.str("contentHash")),
            )
            // The stored hash must be the hash of the snapshot's own content.
            require(hash(snapshot) == snapshot.contentHash) {
                "snapshot contentHash does not match its content"
            }
            // Reached only after the hash check passes.
            snapshot
        }

    /**
     * Nullable fields are always written, as JSON null, because the strOrNull readers require the
     * key to be present.
     */
    private fun encode(s: Snapshot, blankHash: Boolean): ByteArray {
        // buildJsonObject keeps insertion order, so key order follows these put calls; reordering
        // them changes the bytes and the hash, and snapshots stored earlier would then fail the
        // hash check in decode.
        val root = buildJsonObject {
            put("schema", SCHEMA)
            put("tvId", s.tvId.value)
            put("takenAtMs", s.takenAtMs)
            put("reason", s.reason.name)
            put("facts", facts(s.facts))
            put("packages", buildJsonObject {
                // Sorting by the package string makes map insertion order irrelevant: packages
                // inserted as "b" then "a" are written with "a" first.
                s.packages.entries.sortedBy { it.key.value }.forEach { (k, v) -> put(k.value, pkgState(v)) }
            })
            put("home", buildJsonObject {
                put("resolved", s.home.resolved?.flat)
                put("claimants", buildJsonArray {
                    s.home.claimants.forEach { c ->
                        add(buildJsonObject {
                            put("component", c.component.flat)
                            put("priority", c.priority)
                        })
                    }
                })
            })
            // Settings are sorted by enum name, not ordinal; a null value is written as JSON null,
            // which decode reads back as null.
            put("settings", buildJsonObject { s.settings.entries.sortedBy { it.key.name }.forEach { (k, v) -> put(k.name, v) } })
            put("ime", s.ime?.flat)
            // Screensaver, hdmi and claimant lists are written in list order, so that order is
            // part of the hash.
            put("screensaver", JsonArray(s.screensaver.map { JsonPrimitive(it.flat) }))
            // Base64 text round-trips through the basic decoder used in decode.
            put("launcherOverlay", s.launcherOverlay?.let { Base64.getEncoder().encodeToString(it) })
            put("hdmi", buildJsonArray {
                s.hdmi.forEach { h ->
                    add(buildJsonObject {
                        put("port", h.port)
                        put("cecName", h.cecName)
                        put("tifInputId", h.tifInputId)
                        put("behindSwitch", h.behindSwitch)
                    })
                }
            })
            // Blanking the stored hash lets hash run over content that does not include its own
            // result.
            put("contentHash", if (blankHash) "" else s.contentHash.value)
        }
        return root.toString().encodeToByteArray()
    }

    private fun facts(f: DeviceFacts): JsonObject = buildJsonObject {
        put("brand", f.brand)
        put("manufacturer", f.manufacturer)
        put("model", f.model)
        put("device", f.device)
        put("serialLast4", f.serialLast4)
        put("sdk", f.sdk)
        put("release", f.release)
        put("fingerprint", f.fingerprint)
        put("abis", JsonArray(f.abis.map { JsonPrimitive(it) }))
        put("ramMb", f.ramMb)
        put("hasGms", f.hasGms)
        put("adbSecure", f.adbSecure)
        // A set has no fixed iteration order, so features are sorted to keep the bytes stable;
        // decode's toSet also collapses any duplicates.
        put("adbFeatures", JsonArray(f.adbFeatures.sorted().map { JsonPrimitive(it) }))
        put("installRefusal", f.installRefusal)
        put("locale", f.locale)
    }

    /**
     * Must read the same keys the encoding overload writes; any absent key throws through field.
     */
    private fun facts(o: JsonObject) = DeviceFacts(
        brand = o.str("brand"),
        manufacturer = o.str("manufacturer"),
        model = o.str("model"),
        device = o.str("device"),
        serialLast4 = o.str("serialLast4"),
        sdk = o.int("sdk"),
        release = o.str("release"),
        fingerprint = o.str("fingerprint"),
        abis = o.arr("abis").map { it.jsonPrimitive.content },
        ramMb = o.int("ramMb"),
        hasGms = o.bool("hasGms"),
        adbSecure = o.bool("adbSecure"),
        adbFeatures = o.arr("adbFeatures").map { it.jsonPrimitive.content }.toSet(),
        installRefusal = o.bool("installRefusal"),
        locale = o.str("locale"),
    )

    private fun pkgState(p: PackageState): JsonObject = buildJsonObject {
        put("enabled", p.enabled.name)
        put("system", p.system)
        put("versionCode", p.versionCode)
        put("signer", p.signer?.value)
        put("persistent", p.persistent)
        put("tvInput", p.tvInput)
        put("label", p.label)
        put("installedByUs", p.installedByUs)
    }

    /**
     * EnabledState.valueOf throws on a name it does not know, as SnapshotReason and SettingKey do
     * in decode.
     */
    private fun pkgState(o: JsonObject) = PackageState(
        enabled = EnabledState.valueOf(o.str("enabled")),
        system = o.bool("system"),
        versionCode = o.long("versionCode"),
        signer = o.strOrNull("signer")?.let { Sha256(it) },
        persistent = o.bool("persistent"),
        tvInput = o.bool("tvInput"),
        label = o.strOrNull("label"),
        installedByUs = o.bool("installedByUs"),
    )

    /**
     * Splits at the first slash: "com.a.b/.Main" gives package "com.a.b" and class ".Main"; "abc"
     * (index -1) and "/x" (index 0) are rejected.
     */
    private fun component(flat: String): Component {
        val slash = flat.indexOf('/')
        require(slash > 0) { "not a component: $flat" }
        return Component(PackageName(flat.substring(0, slash)), flat.substring(slash + 1))
    }

    /**
     * Every reader below goes through this, so a missing key throws with the key's name, while a
     * present key of the wrong JSON type fails in the kotlinx accessor instead.
     */
    private fun JsonObject.field(k: String): JsonElement =
        this[k] ?: throw IllegalArgumentException("snapshot field $k missing")

    private fun JsonObject.str(k: String): String = field(k).jsonPrimitive.content

    /**
     * The key must still be present; only an explicit JSON null yields null.
     */
    private fun JsonObject.strOrNull(k: String): String? =
        field(k).let { if (it is JsonNull) null else it.jsonPrimitive.content }

    private fun JsonObject.int(k: String): Int = field(k).jsonPrimitive.int

    private fun JsonObject.long(k: String): Long = field(k).jsonPrimitive.long

    private fun JsonObject.bool(k: String): Boolean = field(k).jsonPrimitive.boolean

    private fun JsonObject.obj(k: String): JsonObject = field(k).jsonObject

    private fun JsonObject.arr(k: String): JsonArray = field(k).jsonArray

    /**
     * "%02x" on a Byte prints its unsigned value in two digits (for example, -1 gives "ff"), so 32
     * digest bytes become 64 lowercase hex characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
}
