// A stand-in Android TV for tests and the start command (not part of the app): the TV state it serves,
// as read from its data file (stubs/tv/tv.json). The live state is these objects, changed by the shell.
package tv.garverio.stubs.tv

import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The whole TV: system properties, packages, settings per namespace, files, screen and inputs. */
@Serializable
class TvData(
    /** What the file is (JSON has no comments). */
    val about: String = "",
    val props: MutableMap<String, String> = linkedMapOf(),
    val packages: MutableList<Pkg> = mutableListOf(),
    /** Namespace (system, secure, global) to key to value. */
    val settings: MutableMap<String, MutableMap<String, String>> = linkedMapOf(),
    /** Path to content; content "base64:..." is binary, a path ending in "/" is a directory. */
    val files: MutableMap<String, String> = linkedMapOf(),
    /** The preferred home activity (`cmd package set-home-activity`), flat `pkg/cls`. */
    var home: String? = null,
    /** The activity on screen, flat `pkg/cls`; null falls back to the home activity at boot. */
    var resumed: String? = null,
    /** The screensaver running now, flat `pkg/cls`, or null. */
    var dream: String? = null,
    /** The TV inputs; null when the TV has no tv_input service. */
    val tvInputs: MutableList<TvInput>? = null,
    /** The HDMI-CEC view; null when the TV has no hdmi_control service. */
    val hdmi: Hdmi? = null,
    val wifi: MutableList<WifiNetwork> = mutableListOf(),
    /** Command lines of the processes running after boot (apps started later are added). */
    val processes: MutableList<String> = mutableListOf(),
    var memTotalKb: Long = 2_048_000,
    var dataTotalKb: Long = 8_000_000,
    /** Space used on /data besides the files this state holds there. */
    var dataUsedKb: Long = 3_000_000,
    /** Every broadcast sent with `am broadcast`, as the intent line am prints. */
    val broadcasts: MutableList<String> = mutableListOf(),
    /** Every key code sent with `input keyevent`. */
    val keyEvents: MutableList<Int> = mutableListOf(),
) {
    fun pkg(name: String): Pkg? = packages.firstOrNull { it.name == name }

    fun settings(ns: String): MutableMap<String, String> = settings.getOrPut(ns) { linkedMapOf() }

    fun toJson(): String = JSON.encodeToString(serializer(), this)

    companion object {
        val JSON = Json { prettyPrint = true; encodeDefaults = false }

        /** The data file shipped with the stand-in, relative to the project folder. */
        val DEFAULT_FILE: Path = Path.of("stubs", "tv", "tv.json")

        fun parse(text: String): TvData = JSON.decodeFromString(serializer(), text)

        fun load(file: Path = DEFAULT_FILE): TvData = parse(Files.readString(file))

        /** Content as stored in the data file: text, or "base64:" and the bytes. */
        fun bytesOf(content: String): ByteArray =
            if (content.startsWith("base64:")) Base64.getDecoder().decode(content.removePrefix("base64:"))
            else content.toByteArray(Charsets.UTF_8)

        fun contentOf(bytes: ByteArray): String {
            val text = bytes.toString(Charsets.UTF_8)
            val plain = text.toByteArray(Charsets.UTF_8).contentEquals(bytes) && !text.startsWith("base64:") &&
                text.all { it == '\n' || it == '\t' || it >= ' ' }
            return if (plain) text else "base64:" + Base64.getEncoder().encodeToString(bytes)
        }
    }
}

/**
 * One package. [enabled] is the package manager's setting: 0 default, 1 enabled, 2 disabled,
 * 3 disabled by the user, 4 disabled until used. [installed] is false once a system package was
 * uninstalled for user 0. [signer] is the signing certificate (text, or "base64:" DER); the signer
 * sha256 the app reads is the sha256 of its bytes.
 */
@Serializable
class Pkg(
    val name: String,
    var path: String = "",
    var versionCode: Long = 1,
    var versionName: String = "1.0",
    var signer: String = "",
    var enabled: Int = 0,
    var system: Boolean = false,
    var persistent: Boolean = false,
    var installed: Boolean = true,
    /** A system package replaced by an update in /data/app. */
    var updated: Boolean = false,
    var activities: MutableList<Comp> = mutableListOf(),
    var services: MutableList<Comp> = mutableListOf(),
    var permissions: MutableList<String> = mutableListOf(),
) {
    val isEnabled: Boolean get() = enabled == 0 || enabled == 1

    /** Present for user 0 and enabled: only such packages resolve intents. */
    val live: Boolean get() = installed && isEnabled

    val signerBytes: ByteArray get() = TvData.bytesOf(signer)

    /** A class name as written (".Main", "Main" or full) made full. */
    fun fullClass(cls: String): String = when {
        cls.startsWith(".") -> name + cls
        '.' !in cls -> "$name.$cls"
        else -> cls
    }

    /** `pkg/cls`, with the package prefix shortened to "." as Android prints it. */
    fun flat(cls: String): String {
        val full = fullClass(cls)
        return if (full.startsWith("$name.")) "$name/${full.removePrefix(name)}" else "$name/$full"
    }
}

/** An activity or service, with the actions and categories of its intent filter. */
@Serializable
class Comp(val name: String, val filters: List<String> = emptyList(), val priority: Int = 0) {
    fun matches(action: String?, categories: List<String>): Boolean =
        (action == null || action in filters) && categories.all { it in filters }
}

@Serializable
class TvInput(val id: String, val pkg: String, val service: String, val hdmiPort: Int? = null)

@Serializable
class Hdmi(val ports: List<HdmiPort> = emptyList(), val devices: List<CecDevice> = emptyList())

/** [address] is the physical address in hex, e.g. "0x1000". */
@Serializable
class HdmiPort(val id: Int, val address: String, val cec: Boolean = true, val arc: Boolean = false)

@Serializable
class CecDevice(val logical: Int, val type: Int, val name: String, val physical: String, val port: Int = 0)

/** A saved Wi-Fi network and the package that created it. */
@Serializable
class WifiNetwork(val ssid: String, val creator: String)
