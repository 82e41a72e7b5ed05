/*
 * Converts lists of change records to and from a UTF-8 JSON document of the form {"schema": 1,
 * "changes": [...]}. Encoding runs from the records down through each op, prior state, remote
 * path, blob reference and read argument, each built as an explicit JSON object. Decoding mirrors
 * that path with strict readers that require every key to be present. Ops and read arguments carry
 * a "type" tag, and the tag strings in typeOf and decodeOp must stay paired. Enum values are
 * stored by name and read back with valueOf, so renaming a constant makes stored data unreadable.
 */
package tv.garverio.core.backup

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
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.ChangeRecord
import tv.garverio.core.model.Component
import tv.garverio.core.model.CurtainGroup
import tv.garverio.core.model.CurtainStage
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.InstallFlag
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PlanId
import tv.garverio.core.model.Prior
import tv.garverio.core.model.ProbeKind
import tv.garverio.core.model.ReadArg
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.RunToken
import tv.garverio.core.model.SettingKey
import tv.garverio.core.model.SettingsNs
import tv.garverio.core.model.Sha256

/**
 * Hand-mapped JSON form of change records, tagged with a schema version.
 * Every op is stored as data: its type plus typed arguments.
 *
 * Each value is wrapped explicitly and unwrapped by its declared type, so a
 * missing or mistyped field fails with an [IllegalArgumentException].
 */
internal object ChangeJson {
    /**
     * Written into every encoded document and required to match exactly on decode, so a document
     * with any other schema number is rejected as a whole rather than read partially.
     */
    const val SCHEMA = 1
    /**
     * The default Json instance, used only to parse text into a JsonElement tree; all mapping to
     * model types is done by hand below.
     */
    private val json = Json

    /**
     * Emits "schema" before "changes". toString gives compact JSON text, which is then encoded as
     * UTF-8 bytes.
     */
    fun encode(changes: List<ChangeRecord>): ByteArray = buildJsonObject {
        put("schema", JsonPrimitive(SCHEMA))
        put("changes", array(changes))
    }.toString().encodeToByteArray()

    /**
     * Throws if the bytes are not a JSON object, if "schema" is missing or not an int, or if any
     * record fails to decode; an empty "changes" array yields an empty list.
     */
    fun decode(bytes: ByteArray): List<ChangeRecord> {
        val root = json.parseToJsonElement(bytes.decodeToString()).jsonObject
        val schema = field(root, "schema").jsonPrimitive.int
        // Checked before touching "changes", so a document with a different layout fails with this
        // message instead of an error from deep inside a record.
        require(schema == SCHEMA) { "changes schema $schema is not $SCHEMA" }
        return decodeArray(field(root, "changes").jsonArray)
    }

    /**
     * Exposed without the schema wrapper so callers can embed the records inside a larger JSON
     * document.
     */
    fun array(changes: List<ChangeRecord>): JsonArray =
        JsonArray(changes.map { record(it) })

    /**
     * Keeps array order, so records come back in the order they were encoded.
     */
    fun decodeArray(array: JsonArray): List<ChangeRecord> =
        array.map { decodeRecord(it.jsonObject) }

    fun record(c: ChangeRecord): JsonObject = buildJsonObject {
        put("planId", JsonPrimitive(c.planId.value))
        put("step", JsonPrimitive(c.step))
        put("atMs", JsonPrimitive(c.atMs))
        put("op", op(c.op))
        // An absent prior is written as an explicit JSON null rather than omitted, because
        // decodeRecord reads "prior" with field(), which fails when the key is missing.
        put("prior", c.prior?.let { prior(it) } ?: JsonNull)
    }

    /**
     * Argument order differs from record(), but every value is looked up by key, so key order in
     * the JSON does not matter.
     */
    fun decodeRecord(o: JsonObject) = ChangeRecord(
        planId = PlanId(readString(o, "planId")),
        step = readInt(o, "step"),
        op = decodeOp(readObject(o, "op")),
        prior = field(o, "prior").takeUnless { it is JsonNull }?.jsonObject?.let { decodePrior(it) },
        atMs = readLong(o, "atMs"),
    )

    /**
     * Builds a flat object: the "type" tag from typeOf, followed by the fields of that op. Nested
     * values such as paths, blobs and read arguments become sub-objects.
     */
    fun op(op: Op): JsonObject = buildJsonObject {
        put("type", JsonPrimitive(typeOf(op)))
        when (op) {
            is Op.Disable -> put("pkg", JsonPrimitive(op.pkg.value))
            is Op.Enable -> put("pkg", JsonPrimitive(op.pkg.value))
            is Op.DefaultState -> put("pkg", JsonPrimitive(op.pkg.value))
            is Op.Install -> {
                put("apk", path(op.apk))
                put("sha256", JsonPrimitive(op.sha256.value))
                put("pkg", JsonPrimitive(op.pkg.value))
                put("versionCode", JsonPrimitive(op.versionCode))
                put("signer", JsonPrimitive(op.signer.value))
                // Flags are written as a sorted array of enum names, so equal sets always encode
                // identically; decodeOp turns the array back into a set, so order and duplicates
                // are lost.
                put("flags", buildJsonArray { op.flags.map { it.name }.sorted().forEach { add(JsonPrimitive(it)) } })
            }
            is Op.InstallStream -> {
                put("blob", blob(op.blob))
                put("sha256", JsonPrimitive(op.sha256.value))
                put("pkg", JsonPrimitive(op.pkg.value))
                put("versionCode", JsonPrimitive(op.versionCode))
                put("signer", JsonPrimitive(op.signer.value))
            }
            is Op.Uninstall -> put("pkg", JsonPrimitive(op.pkg.value))
            is Op.SettingsPut -> {
                put("key", JsonPrimitive(op.key.name))
                // A null value is stored as JSON null; the key is still written because the
                // decoder requires it.
                put("value", op.value?.let { JsonPrimitive(it) } ?: JsonNull)
            }
            is Op.SetHome -> put("component", JsonPrimitive(op.component.flat))
            is Op.VerifyHome -> put("expected", JsonPrimitive(op.expected.flat))
            is Op.ArmHomeWatchdog -> {
                put("stock", JsonPrimitive(op.stock.flat))
                put("seconds", JsonPrimitive(op.seconds))
                put("token", JsonPrimitive(op.token.value))
            }
            is Op.ConfirmHome -> put("token", JsonPrimitive(op.token.value))
            is Op.KillWatchdog -> put("token", JsonPrimitive(op.token.value))
            // These three ops carry no data, so their object holds only the "type" tag.
            Op.PressHome, Op.Reboot, Op.DebugOff -> Unit
            is Op.Mkdir -> put("dir", JsonPrimitive(op.dir.name))
            is Op.PushAsset -> {
                put("src", blob(op.src))
                put("dest", path(op.dest))
                put("sha256", JsonPrimitive(op.sha256.value))
            }
            is Op.RemoveFile -> put("path", path(op.path))
            is Op.RestartHome -> put("component", JsonPrimitive(op.component.flat))
            is Op.StartActivity -> {
                put("component", JsonPrimitive(op.component.flat))
                put("wait", JsonPrimitive(op.wait))
            }
            is Op.Read -> {
                put("kind", JsonPrimitive(op.kind.name))
                // The argument is optional; when present it becomes a nested object with its own
                // "type" tag, built by readArg.
                put("arg", op.arg?.let { readArg(it) } ?: JsonNull)
            }
            is Op.Settle -> put("seconds", JsonPrimitive(op.seconds))
            is Op.CurtainCue -> {
                put("receiver", JsonPrimitive(op.receiver.flat))
                put("token", JsonPrimitive(op.token.value))
                put("stage", JsonPrimitive(op.stage.name))
                put("count", JsonPrimitive(op.count))
                put("total", JsonPrimitive(op.total))
                put("group", JsonPrimitive(op.group.name))
                put("groupCount", JsonPrimitive(op.groupCount))
                put("groupTotal", JsonPrimitive(op.groupTotal))
            }
        }
    }

    /**
     * Dispatches on the "type" tag and reads exactly the keys op() writes for that type. Extra
     * keys are ignored, a missing key throws, and an unknown enum name throws from valueOf.
     */
    fun decodeOp(o: JsonObject): Op = when (val type = readString(o, "type")) {
        "disable" -> Op.Disable(readPackageName(o, "pkg"))
        "enable" -> Op.Enable(readPackageName(o, "pkg"))
        "default_state" -> Op.DefaultState(readPackageName(o, "pkg"))
        "install" -> Op.Install(
            apk = decodePath(readObject(o, "apk")),
            sha256 = readSha256(o, "sha256"),
            pkg = readPackageName(o, "pkg"),
            versionCode = readLong(o, "versionCode"),
            signer = readSha256(o, "signer"),
            flags = readArray(o, "flags").map { InstallFlag.valueOf(it.jsonPrimitive.content) }.toSet(),
        )
        "install_stream" -> Op.InstallStream(
            blob = decodeBlob(readObject(o, "blob")),
            sha256 = readSha256(o, "sha256"),
            pkg = readPackageName(o, "pkg"),
            versionCode = readLong(o, "versionCode"),
            signer = readSha256(o, "signer"),
        )
        "uninstall" -> Op.Uninstall(readPackageName(o, "pkg"))
        "settings_put" -> Op.SettingsPut(
            key = SettingKey.valueOf(readString(o, "key")),
            value = readStringOrNull(o, "value"),
        )
        "set_home" -> Op.SetHome(component(readString(o, "component")))
        "verify_home" -> Op.VerifyHome(component(readString(o, "expected")))
        "arm_home_watchdog" -> Op.ArmHomeWatchdog(
            stock = component(readString(o, "stock")),
            seconds = readInt(o, "seconds"),
            token = RunToken(readString(o, "token")),
        )
        "confirm_home" -> Op.ConfirmHome(RunToken(readString(o, "token")))
        "kill_watchdog" -> Op.KillWatchdog(RunToken(readString(o, "token")))
        "press_home" -> Op.PressHome
        "mkdir" -> Op.Mkdir(RemoteDir.valueOf(readString(o, "dir")))
        "push_asset" -> Op.PushAsset(
            src = decodeBlob(readObject(o, "src")),
            dest = decodePath(readObject(o, "dest")),
            sha256 = readSha256(o, "sha256"),
        )
        "remove_file" -> Op.RemoveFile(decodePath(readObject(o, "path")))
        "restart_home" -> Op.RestartHome(component(readString(o, "component")))
        "start_activity" -> Op.StartActivity(
            component = component(readString(o, "component")),
            wait = readBoolean(o, "wait"),
        )
        "read" -> Op.Read(
            kind = ProbeKind.valueOf(readString(o, "kind")),
            arg = field(o, "arg").takeUnless { it is JsonNull }?.jsonObject?.let { decodeReadArg(it) },
        )
        "settle" -> Op.Settle(readInt(o, "seconds"))
        "reboot" -> Op.Reboot
        "debug_off" -> Op.DebugOff
        "curtain_cue" -> Op.CurtainCue(
            receiver = component(readString(o, "receiver")),
            token = RunToken(readString(o, "token")),
            stage = CurtainStage.valueOf(readString(o, "stage")),
            count = readInt(o, "count"),
            total = readInt(o, "total"),
            group = CurtainGroup.valueOf(readString(o, "group")),
            groupCount = readInt(o, "groupCount"),
            groupTotal = readInt(o, "groupTotal"),
        )
        else -> throw IllegalArgumentException("unknown op type $type")
    }

    /**
     * Because this when is used as an expression with no else branch, it has to cover every Op
     * subtype, so adding one forces a new tag here. A matching branch must also be added to
     * decodeOp, or the new op will encode but fail to decode.
     */
    fun typeOf(op: Op): String = when (op) {
        is Op.Disable -> "disable"
        is Op.Enable -> "enable"
        is Op.DefaultState -> "default_state"
        is Op.Install -> "install"
        is Op.InstallStream -> "install_stream"
        is Op.Uninstall -> "uninstall"
        is Op.SettingsPut -> "settings_put"
        is Op.SetHome -> "set_home"
        is Op.VerifyHome -> "verify_home"
        is Op.ArmHomeWatchdog -> "arm_home_watchdog"
        is Op.ConfirmHome -> "confirm_home"
        is Op.KillWatchdog -> "kill_watchdog"
        Op.PressHome -> "press_home"
        is Op.Mkdir -> "mkdir"
        is Op.PushAsset -> "push_asset"
        is Op.RemoveFile -> "remove_file"
        is Op.RestartHome -> "restart_home"
        is Op.StartActivity -> "start_activity"
        is Op.Read -> "read"
        is Op.Settle -> "settle"
        Op.Reboot -> "reboot"
        Op.DebugOff -> "debug_off"
        is Op.CurtainCue -> "curtain_cue"
    }

    /**
     * All five keys are always written, with JSON null for absent values, because decodePrior
     * reads each of them with field().
     */
    fun prior(p: Prior): JsonObject = buildJsonObject {
        put("packageState", p.packageState?.name?.let { JsonPrimitive(it) } ?: JsonNull)
        put("settingValue", p.settingValue?.let { JsonPrimitive(it) } ?: JsonNull)
        put("home", p.home?.flat?.let { JsonPrimitive(it) } ?: JsonNull)
        // Overlay bytes are stored as a standard Base64 string and decoded with the matching
        // decoder in decodePrior.
        put("overlay", p.overlay?.let { JsonPrimitive(Base64.getEncoder().encodeToString(it)) } ?: JsonNull)
        put("present", p.present?.let { JsonPrimitive(it) } ?: JsonNull)
    }

    /**
     * The null checks run before any conversion, so a null field becomes a null property without
     * calling valueOf, component or Base64.
     */
    fun decodePrior(o: JsonObject) = Prior(
        packageState = readStringOrNull(o, "packageState")?.let { EnabledState.valueOf(it) },
        settingValue = readStringOrNull(o, "settingValue"),
        home = readStringOrNull(o, "home")?.let { component(it) },
        overlay = readStringOrNull(o, "overlay")?.let { Base64.getDecoder().decode(it) },
        present = field(o, "present").takeUnless { it is JsonNull }?.jsonPrimitive?.boolean,
    )

    /**
     * Splits a flattened component at its first slash. For example, "a.b/.Main" has its slash at
     * index 3, giving package "a.b" and class ".Main". Anything after the first slash, including
     * further slashes, stays in the class part.
     */
    fun component(flat: String): Component {
        val slash = flat.indexOf('/')
        // Rejects strings with no slash (index -1) and strings that start with a slash (index 0),
        // since both would give an empty package name.
        require(slash > 0) { "not a component: $flat" }
        return Component(PackageName(flat.substring(0, slash)), flat.substring(slash + 1))
    }

    /**
     * Stores the base directory by enum name and keeps the path segments in order as a string
     * array.
     */
    private fun path(p: RemotePath): JsonObject = buildJsonObject {
        put("dir", JsonPrimitive(p.dir.name))
        put("segments", buildJsonArray { p.segments.forEach { add(JsonPrimitive(it)) } })
    }

    private fun decodePath(o: JsonObject) = RemotePath(
        dir = RemoteDir.valueOf(readString(o, "dir")),
        segments = readArray(o, "segments").map { it.jsonPrimitive.content },
    )

    /**
     * All three fields are required on decode, and size is read back as a Long.
     */
    private fun blob(b: BlobRef): JsonObject = buildJsonObject {
        put("sha256", JsonPrimitive(b.sha256.value))
        put("size", JsonPrimitive(b.size))
        put("path", JsonPrimitive(b.path))
    }

    private fun decodeBlob(o: JsonObject) = BlobRef(
        sha256 = readSha256(o, "sha256"),
        size = readLong(o, "size"),
        path = readString(o, "path"),
    )

    /**
     * Uses its own "type" tag namespace ("pkg", "path", "token", "ns"), which is separate from the
     * op tags; a path argument nests a full path object.
     */
    private fun readArg(a: ReadArg): JsonObject = buildJsonObject {
        when (a) {
            is ReadArg.Pkg -> {
                put("type", JsonPrimitive("pkg"))
                put("pkg", JsonPrimitive(a.pkg.value))
            }
            is ReadArg.Path -> {
                put("type", JsonPrimitive("path"))
                put("path", path(a.path))
            }
            is ReadArg.Token -> {
                put("type", JsonPrimitive("token"))
                put("token", JsonPrimitive(a.token.value))
            }
            is ReadArg.Ns -> {
                put("type", JsonPrimitive("ns"))
                put("ns", JsonPrimitive(a.ns.name))
            }
        }
    }

    /**
     * The inverse of readArg. Any tag other than the four written there throws.
     */
    private fun decodeReadArg(o: JsonObject): ReadArg = when (val type = readString(o, "type")) {
        "pkg" -> ReadArg.Pkg(readPackageName(o, "pkg"))
        "path" -> ReadArg.Path(decodePath(readObject(o, "path")))
        "token" -> ReadArg.Token(RunToken(readString(o, "token")))
        "ns" -> ReadArg.Ns(SettingsNs.valueOf(readString(o, "ns")))
        else -> throw IllegalArgumentException("unknown read argument type $type")
    }

    // --- Typed field extraction; a missing or mistyped field throws. ---
    private fun field(o: JsonObject, key: String): JsonElement =
        o[key] ?: throw IllegalArgumentException("field $key missing")
    /**
     * Accepts only quoted JSON strings, so a number or boolean stored under a string key throws
     * instead of being read as text.
     */
    private fun readString(o: JsonObject, key: String): String {
        val p = field(o, key).jsonPrimitive
        require(p.isString) { "field $key is not a string" }
        return p.content
    }
    /**
     * The key must still exist: explicit null gives null, and any other value must be a string.
     * For example, {"value": null} gives null, {"value": "x"} gives "x", and a missing "value"
     * throws.
     */
    private fun readStringOrNull(o: JsonObject, key: String): String? =
        field(o, key).let { if (it is JsonNull) null else readString(o, key) }
    /**
     * These readers convert the primitive to the requested type and throw if the element is not a
     * primitive or its content does not fit that type.
     */
    private fun readInt(o: JsonObject, key: String) = field(o, key).jsonPrimitive.int
    private fun readLong(o: JsonObject, key: String) = field(o, key).jsonPrimitive.long
    private fun readBoolean(o: JsonObject, key: String) = field(o, key).jsonPrimitive.boolean
    private fun readObject(o: JsonObject, key: String) = field(o, key).jsonObject
    private fun readArray(o: JsonObject, key: String) = field(o, key).jsonArray
    /**
     * Both wrappers go through readString, so the value must be a JSON string.
     */
    private fun readPackageName(o: JsonObject, key: String) = PackageName(readString(o, key))
    private fun readSha256(o: JsonObject, key: String) = Sha256(readString(o, key))
}
