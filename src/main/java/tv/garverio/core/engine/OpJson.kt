/*
 * Converts `Op` values and `Prior` snapshots to and from kotlinx `JsonObject` trees. `encode` tags
 * each op with a "v" verb string plus that variant's fields, and `decode` switches on the verb to
 * rebuild it. Both directions share the helpers for remote paths, blob refs and `pkg/cls`
 * component strings, so nested shapes stay symmetric. Reads go through the
 * `str`/`int`/`long`/`obj`/`arr` helpers, which throw `IllegalArgumentException` for missing, null
 * or unparsable fields. Enum values are stored by `name` and read back with `valueOf`, so renaming
 * a constant makes previously written JSON undecodable.
 */
package tv.garverio.core.engine

import java.util.Base64

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Component
import tv.garverio.core.model.CurtainGroup
import tv.garverio.core.model.CurtainStage
import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.InstallFlag
import tv.garverio.core.model.Op
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Prior
import tv.garverio.core.model.ProbeKind
import tv.garverio.core.model.ReadArg
import tv.garverio.core.model.RemoteDir
import tv.garverio.core.model.RemotePath
import tv.garverio.core.model.RunToken
import tv.garverio.core.model.SettingKey
import tv.garverio.core.model.SettingsNs
import tv.garverio.core.model.Sha256

object OpJson {

    /**
     * Every branch writes "v" first and then exactly the keys the matching `decode` branch reads,
     * so adding or changing a variant needs edits in both methods.
     */
    fun encode(op: Op): JsonObject = buildJsonObject {
        when (op) {
            is Op.Install -> {
                put("v", "install"); put("apk", path(op.apk)); put("sha256", op.sha256.value)
                put("pkg", op.pkg.value); put("versionCode", op.versionCode); put("signer", op.signer.value)
                // Flags are sorted by name so the same set always yields the same array, e.g. {B,
                // A} becomes ["A","B"]; `decode` collects them back into a set, so the order
                // carries no meaning.
                put("flags", JsonArray(op.flags.sortedBy { it.name }.map { JsonPrimitive(it.name) }))
            }
            is Op.Uninstall -> { put("v", "uninstall"); put("pkg", op.pkg.value) }
            is Op.Disable -> { put("v", "disable"); put("pkg", op.pkg.value) }
            is Op.Enable -> { put("v", "enable"); put("pkg", op.pkg.value) }
            is Op.DefaultState -> { put("v", "default_state"); put("pkg", op.pkg.value) }
            is Op.SettingsPut -> { put("v", "settings_put"); put("key", op.key.name); if (op.value != null) put("value", op.value) }
            is Op.SetHome -> { put("v", "set_home"); put("component", op.component.flat) }
            is Op.RestartHome -> { put("v", "restart_home"); put("component", op.component.flat) }
            is Op.VerifyHome -> { put("v", "verify_home"); put("expected", op.expected.flat) }
            is Op.Settle -> { put("v", "settle"); put("seconds", op.seconds) }
            // Singleton variants are matched by value rather than `is` and carry only the verb.
            Op.PressHome -> put("v", "press_home")
            is Op.PushAsset -> {
                put("v", "push_asset"); put("src", blob(op.src)); put("dest", path(op.dest)); put("sha256", op.sha256.value)
            }
            is Op.Mkdir -> { put("v", "mkdir"); put("dir", op.dir.name) }
            is Op.RemoveFile -> { put("v", "remove_file"); put("path", path(op.path)) }
            is Op.InstallStream -> {
                put("v", "install_stream"); put("blob", blob(op.blob)); put("sha256", op.sha256.value)
                put("pkg", op.pkg.value); put("versionCode", op.versionCode); put("signer", op.signer.value)
            }
            Op.Reboot -> put("v", "reboot")
            is Op.Read -> {
                put("v", "read"); put("kind", op.kind.name)
                // At most one argument key is written; `decode` tests pkg, path, token, ns in that
                // order and leaves the argument null when none is present.
                when (val a = op.arg) {
                    null -> Unit
                    is ReadArg.Pkg -> put("pkg", a.pkg.value)
                    is ReadArg.Path -> put("path", path(a.path))
                    is ReadArg.Ns -> put("ns", a.ns.name)
                    is ReadArg.Token -> put("token", a.token.value)
                }
            }
            Op.DebugOff -> put("v", "debug_off")
            is Op.StartActivity -> {
                put("v", "start_activity"); put("component", op.component.flat); put("wait", op.wait)
            }
            is Op.ArmHomeWatchdog -> {
                put("v", "arm_home_watchdog"); put("stock", op.stock.flat)
                put("seconds", op.seconds); put("token", op.token.value)
            }
            is Op.ConfirmHome -> { put("v", "confirm_home"); put("token", op.token.value) }
            is Op.KillWatchdog -> { put("v", "kill_watchdog"); put("token", op.token.value) }
            is Op.CurtainCue -> {
                put("v", "curtain_cue"); put("receiver", op.receiver.flat); put("token", op.token.value)
                put("stage", op.stage.name); put("count", op.count); put("total", op.total)
                put("group", op.group.name); put("groupCount", op.groupCount); put("groupTotal", op.groupTotal)
            }
        }
    }

    /**
     * An unknown verb throws here. Missing or malformed fields throw from the helpers. A bad enum
     * name throws `IllegalArgumentException` from `valueOf`.
     */
    fun decode(o: JsonObject): Op = when (val v = str(o, "v")) {
        "install" -> Op.Install(
            path(obj(o, "apk")), Sha256(str(o, "sha256")), pkg(str(o, "pkg")),
            long(o, "versionCode"), Sha256(str(o, "signer")),
            arr(o, "flags").map { InstallFlag.valueOf(it.jsonPrimitive.content) }.toSet(),
        )
        "uninstall" -> Op.Uninstall(pkg(str(o, "pkg")))
        "disable" -> Op.Disable(pkg(str(o, "pkg")))
        "enable" -> Op.Enable(pkg(str(o, "pkg")))
        "default_state" -> Op.DefaultState(pkg(str(o, "pkg")))
        "settings_put" -> Op.SettingsPut(SettingKey.valueOf(str(o, "key")), optStr(o, "value"))
        "set_home" -> Op.SetHome(component(str(o, "component")))
        "restart_home" -> Op.RestartHome(component(str(o, "component")))
        "verify_home" -> Op.VerifyHome(component(str(o, "expected")))
        "settle" -> Op.Settle(int(o, "seconds"))
        "press_home" -> Op.PressHome
        "push_asset" -> Op.PushAsset(blob(obj(o, "src")), path(obj(o, "dest")), Sha256(str(o, "sha256")))
        "mkdir" -> Op.Mkdir(RemoteDir.valueOf(str(o, "dir")))
        "remove_file" -> Op.RemoveFile(path(obj(o, "path")))
        "install_stream" -> Op.InstallStream(
            blob(obj(o, "blob")), Sha256(str(o, "sha256")), pkg(str(o, "pkg")),
            long(o, "versionCode"), Sha256(str(o, "signer")),
        )
        "reboot" -> Op.Reboot
        "read" -> Op.Read(
            ProbeKind.valueOf(str(o, "kind")),
            when {
                "pkg" in o -> ReadArg.Pkg(pkg(str(o, "pkg")))
                "path" in o -> ReadArg.Path(path(obj(o, "path")))
                "token" in o -> ReadArg.Token(RunToken(str(o, "token")))
                "ns" in o -> ReadArg.Ns(SettingsNs.valueOf(str(o, "ns")))
                else -> null
            },
        )
        "debug_off" -> Op.DebugOff
        "start_activity" -> Op.StartActivity(component(str(o, "component")), bool(o, "wait"))
        "arm_home_watchdog" -> Op.ArmHomeWatchdog(
            component(str(o, "stock")), int(o, "seconds"), RunToken(str(o, "token")),
        )
        "confirm_home" -> Op.ConfirmHome(RunToken(str(o, "token")))
        "kill_watchdog" -> Op.KillWatchdog(RunToken(str(o, "token")))
        "curtain_cue" -> Op.CurtainCue(
            component(str(o, "receiver")), RunToken(str(o, "token")),
            CurtainStage.valueOf(str(o, "stage")), int(o, "count"), int(o, "total"),
            CurtainGroup.valueOf(str(o, "group")), int(o, "groupCount"), int(o, "groupTotal"),
        )
        else -> throw IllegalArgumentException("unknown op verb $v")
    }

    /**
     * Null fields are omitted instead of written as JSON null, and `decodePrior` treats both
     * absence and null as null. The overlay byte array is stored as standard Base64 text.
     */
    fun encodePrior(p: Prior): JsonObject = buildJsonObject {
        p.packageState?.let { put("packageState", it.name) }
        p.settingValue?.let { put("settingValue", it) }
        p.home?.let { put("home", it.flat) }
        p.overlay?.let { put("overlay", Base64.getEncoder().encodeToString(it)) }
        p.present?.let { put("present", it) }
    }

    /**
     * `present` must read exactly "true" or "false"; `toBooleanStrict` throws on anything else,
     * such as "1".
     */
    fun decodePrior(o: JsonObject): Prior = Prior(
        packageState = optStr(o, "packageState")?.let { EnabledState.valueOf(it) },
        settingValue = optStr(o, "settingValue"),
        home = optStr(o, "home")?.let(::component),
        overlay = optStr(o, "overlay")?.let { Base64.getDecoder().decode(it) },
        present = o["present"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content?.toBooleanStrict(),
    )

    /**
     * A path becomes an object holding the directory enum name and the segment list as a string
     * array, e.g. {"dir":"X","segments":["a","b.apk"]}.
     */
    fun path(p: RemotePath): JsonObject = buildJsonObject {
        put("dir", p.dir.name)
        put("segments", JsonArray(p.segments.map(::JsonPrimitive)))
    }

    /**
     * Segments are read as primitive content, so a numeric segment such as 5 comes back as the
     * string "5".
     */
    fun path(o: JsonObject): RemotePath =
        RemotePath(RemoteDir.valueOf(str(o, "dir")), arr(o, "segments").map { it.jsonPrimitive.content })

    fun blob(b: BlobRef): JsonObject = buildJsonObject {
        put("sha256", b.sha256.value); put("size", b.size); put("path", b.path)
    }

    /**
     * The size goes through `long`, so it may be stored as a number or as numeric text.
     */
    fun blob(o: JsonObject): BlobRef = BlobRef(Sha256(str(o, "sha256")), long(o, "size"), str(o, "path"))

    /**
     * Splits at the first slash and requires both sides to be non-empty: "com.a/.Main" gives
     * package "com.a" and class ".Main", while "/x" and "a/" fail `require`. Any later slashes
     * stay in the class part.
     */
    fun component(flat: String): Component {
        val slash = flat.indexOf('/')
        require(slash > 0 && slash < flat.length - 1) { "component is not pkg/cls: $flat" }
        return Component(pkg(flat.substring(0, slash)), flat.substring(slash + 1))
    }

    fun pkg(s: String): PackageName = PackageName(s)

    /**
     * Returns the primitive's text whether it was a JSON string, number or boolean (5 yields "5"),
     * which the numeric and boolean readers build on. A nested object or array makes
     * `jsonPrimitive` throw.
     */
    fun str(o: JsonObject, k: String): String =
        o[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content ?: throw IllegalArgumentException("missing $k")

    fun optStr(o: JsonObject, k: String): String? = o[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content

    /**
     * Accepts 12 or "12" alike; fractional text such as "1.5" fails and throws.
     */
    fun long(o: JsonObject, k: String): Long =
        str(o, k).toLongOrNull() ?: throw IllegalArgumentException("$k is not a number")

    /**
     * Values outside the `Int` range, such as 3000000000, make `toIntOrNull` return null, so they
     * throw rather than wrap.
     */
    fun int(o: JsonObject, k: String): Int =
        str(o, k).toIntOrNull() ?: throw IllegalArgumentException("$k is not a number")

    /**
     * Only lowercase "true" and "false" pass; "True" or "yes" throw.
     */
    fun bool(o: JsonObject, k: String): Boolean =
        str(o, k).toBooleanStrictOrNull() ?: throw IllegalArgumentException("$k is not a boolean")

    /**
     * Unlike `str`, the value must itself be a JSON object; a primitive or array throws from
     * `jsonObject`.
     */
    fun obj(o: JsonObject, k: String): JsonObject =
        o[k]?.takeIf { it !is JsonNull }?.jsonObject ?: throw IllegalArgumentException("missing $k")

    fun arr(o: JsonObject, k: String): JsonArray =
        o[k]?.takeIf { it !is JsonNull }?.jsonArray ?: throw IllegalArgumentException("missing $k")

    /**
     * Returns null for an absent or null key, but a value of the wrong type still throws from
     * `jsonObject`.
     */
    fun optObj(o: JsonObject, k: String): JsonObject? = o[k]?.takeIf { it !is JsonNull }?.jsonObject

    /**
     * An absent or null key yields null, but a present value that is not a whole number throws
     * instead of being ignored.
     */
    fun optLong(o: JsonObject, k: String): Long? = optStr(o, k)?.let {
        it.toLongOrNull() ?: throw IllegalArgumentException("$k is not a number")
    }

    /**
     * Wraps each string as a JSON string primitive, preserving list order.
     */
    fun strings(list: List<String>): JsonElement = JsonArray(list.map(::JsonPrimitive))
}
