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
     * Every op writes its verb under "v", and decode dispatches on that key. The other keys
     * written here must match the keys decode reads for the same verb.
     */
    fun encode(op: Op): JsonObject = buildJsonObject {
        when (op) {
            is Op.Install -> {
                put("v", "install"); put("apk", path(op.apk)); put("sha256", op.sha256.value)
                put("pkg", op.pkg.value); put("versionCode", op.versionCode); put("signer", op.signer.value)
                // Flags are sorted by name so that the same set always encodes to the same array
                // order. Decoding turns the array back into a set, so the order and any duplicates
                // are dropped.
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
                // At most one argument key is written. Decode checks pkg, path, token, then ns, so
                // an object carrying several of them takes the first match.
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
     * An unknown verb throws. An enum name that doesn't match a constant also throws, through
     * valueOf.
     */
    fun decode(o: JsonObject): Op = when (val v = o.str("v")) {
        "install" -> Op.Install(
            path(o.obj("apk")), Sha256(o.str("sha256")), pkg(o.str("pkg")),
            o.long("versionCode"), Sha256(o.str("signer")),
            o.arr("flags").map { InstallFlag.valueOf(it.jsonPrimitive.content) }.toSet(),
        )
        "uninstall" -> Op.Uninstall(pkg(o.str("pkg")))
        "disable" -> Op.Disable(pkg(o.str("pkg")))
        "enable" -> Op.Enable(pkg(o.str("pkg")))
        "default_state" -> Op.DefaultState(pkg(o.str("pkg")))
        "settings_put" -> Op.SettingsPut(SettingKey.valueOf(o.str("key")), o.optStr("value"))
        "set_home" -> Op.SetHome(component(o.str("component")))
        "restart_home" -> Op.RestartHome(component(o.str("component")))
        "verify_home" -> Op.VerifyHome(component(o.str("expected")))
        "settle" -> Op.Settle(o.int("seconds"))
        "press_home" -> Op.PressHome
        "push_asset" -> Op.PushAsset(blob(o.obj("src")), path(o.obj("dest")), Sha256(o.str("sha256")))
        "mkdir" -> Op.Mkdir(RemoteDir.valueOf(o.str("dir")))
        "remove_file" -> Op.RemoveFile(path(o.obj("path")))
        "install_stream" -> Op.InstallStream(
            blob(o.obj("blob")), Sha256(o.str("sha256")), pkg(o.str("pkg")),
            o.long("versionCode"), Sha256(o.str("signer")),
        )
        "reboot" -> Op.Reboot
        "read" -> Op.Read(
            ProbeKind.valueOf(o.str("kind")),
            when {
                "pkg" in o -> ReadArg.Pkg(pkg(o.str("pkg")))
                "path" in o -> ReadArg.Path(path(o.obj("path")))
                "token" in o -> ReadArg.Token(RunToken(o.str("token")))
                "ns" in o -> ReadArg.Ns(SettingsNs.valueOf(o.str("ns")))
                else -> null
            },
        )
        "debug_off" -> Op.DebugOff
        "start_activity" -> Op.StartActivity(component(o.str("component")), o.bool("wait"))
        "arm_home_watchdog" -> Op.ArmHomeWatchdog(
            component(o.str("stock")), o.int("seconds"), RunToken(o.str("token")),
        )
        "confirm_home" -> Op.ConfirmHome(RunToken(o.str("token")))
        "kill_watchdog" -> Op.KillWatchdog(RunToken(o.str("token")))
        "curtain_cue" -> Op.CurtainCue(
            component(o.str("receiver")), RunToken(o.str("token")),
            CurtainStage.valueOf(o.str("stage")), o.int("count"), o.int("total"),
            CurtainGroup.valueOf(o.str("group")), o.int("groupCount"), o.int("groupTotal"),
        )
        else -> throw IllegalArgumentException("unknown op verb $v")
    }

    fun encodePrior(p: Prior): JsonObject = buildJsonObject {
        p.packageState?.let { put("packageState", it.name) }
        p.settingValue?.let { put("settingValue", it) }
        p.home?.let { put("home", it.flat) }
        // Overlay bytes are stored as standard-alphabet Base64, and decodePrior decodes them with
        // the same alphabet.
        p.overlay?.let { put("overlay", Base64.getEncoder().encodeToString(it)) }
        p.present?.let { put("present", it) }
    }

    /**
     * Every field is optional. "present" accepts only the exact text "true" or "false"; any other
     * value throws instead of becoming null.
     */
    fun decodePrior(o: JsonObject): Prior = Prior(
        packageState = o.optStr("packageState")?.let { EnabledState.valueOf(it) },
        settingValue = o.optStr("settingValue"),
        home = o.optStr("home")?.let(::component),
        overlay = o.optStr("overlay")?.let { Base64.getDecoder().decode(it) },
        present = o["present"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content?.toBooleanStrict(),
    )

    fun path(p: RemotePath): JsonObject = buildJsonObject {
        put("dir", p.dir.name)
        put("segments", JsonArray(p.segments.map(::JsonPrimitive)))
    }

    /**
     * Segments are kept in their stored order.
     */
    fun path(o: JsonObject): RemotePath =
        RemotePath(RemoteDir.valueOf(o.str("dir")), o.arr("segments").map { it.jsonPrimitive.content })

    fun blob(b: BlobRef): JsonObject = buildJsonObject {
        put("sha256", b.sha256.value); put("size", b.size); put("path", b.path)
    }

    fun blob(o: JsonObject): BlobRef = BlobRef(Sha256(o.str("sha256")), o.long("size"), o.str("path"))

    /**
     * The split is at the first slash. For example, "a.b/.Main" gives pkg "a.b" and class ".Main",
     * and "a/b/c" gives pkg "a" and class "b/c".
     */
    fun component(flat: String): Component {
        val slash = flat.indexOf('/')
        // Rejects a missing slash, an empty package ("/x") and an empty class ("x/").
        require(slash > 0 && slash < flat.length - 1) { "component is not pkg/cls: $flat" }
        return Component(pkg(flat.substring(0, slash)), flat.substring(slash + 1))
    }

    fun pkg(s: String): PackageName = PackageName(s)

    /**
     * A missing key and JSON null both fail as "missing". A number or boolean primitive is
     * returned as its text, so quoted and unquoted forms both pass.
     */
    fun JsonObject.str(k: String): String =
        this[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content ?: throw IllegalArgumentException("missing $k")

    fun JsonObject.optStr(k: String): String? = this[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content

    /**
     * A fractional value such as "1.0", or one beyond the Long range, throws instead of being
     * truncated.
     */
    fun JsonObject.long(k: String): Long =
        str(k).toLongOrNull() ?: throw IllegalArgumentException("$k is not a number")

    /**
     * A value above Int.MAX_VALUE, for example 3000000000, throws instead of wrapping.
     */
    fun JsonObject.int(k: String): Int =
        str(k).toIntOrNull() ?: throw IllegalArgumentException("$k is not a number")

    /**
     * Only the exact, case-sensitive "true" or "false" is accepted.
     */
    fun JsonObject.bool(k: String): Boolean =
        str(k).toBooleanStrictOrNull() ?: throw IllegalArgumentException("$k is not a boolean")

    fun JsonObject.obj(k: String): JsonObject =
        this[k]?.takeIf { it !is JsonNull }?.jsonObject ?: throw IllegalArgumentException("missing $k")

    fun JsonObject.arr(k: String): JsonArray =
        this[k]?.takeIf { it !is JsonNull }?.jsonArray ?: throw IllegalArgumentException("missing $k")

    fun JsonObject.optObj(k: String): JsonObject? = this[k]?.takeIf { it !is JsonNull }?.jsonObject

    /**
     * An absent key or JSON null gives null, but a present value that isn't a whole number throws.
     */
    fun JsonObject.optLong(k: String): Long? = optStr(k)?.let {
        it.toLongOrNull() ?: throw IllegalArgumentException("$k is not a number")
    }

    fun strings(list: List<String>): JsonElement = JsonArray(list.map(::JsonPrimitive))
}
