package tv.garverio.app

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Home-theme file contracts. */
object ThemeFiles {
    /**
     * 4 MiB, that is 4,194,304 bytes.
     */
    private const val MAX_CONFIG_BYTES: Int = 4 * 1024 * 1024
    fun validateConfig(bytes: ByteArray) {
        // Empty or oversized input fails with IllegalArgumentException.
        require(bytes.isNotEmpty() && bytes.size <= MAX_CONFIG_BYTES)
        // A strict decoder throws on invalid UTF-8 instead of substituting replacement characters.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
        // The top level must be a JSON object; arrays and scalars are rejected.
        require(Json.parseToJsonElement(text) is JsonObject)
    }

    /** Parses the isolated wrapper; the final status is authoritative over output text. */
    fun readSnapshot(
        encoded: String,
        name: String,
        token: String,
        authority: String? = null,
    ): ByteArray? {
        require(name in setOf("config.json", "wallpaper.jpg", "theme_revision"))
        // The token is 32 lowercase hex characters and becomes part of the status marker.
        require(token.matches(Regex("[a-f0-9]{32}")))
        // Whitespace such as line wraps is dropped before the Base64 alphabet check.
        val compact = encoded.filterNot(Char::isWhitespace)
        require(compact.matches(Regex("[A-Za-z0-9+/=]+")))
        val wire = Base64.getDecoder().decode(compact)
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets into wire.
        val plain = wire.toString(Charsets.ISO_8859_1)
        val marker = "\nCYT_FILE_STATUS_$token="
        // The status trailer is at the end, so the last occurrence wins; earlier ones stay in
        // data.
        val markerIndex = plain.lastIndexOf(marker)
        require(markerIndex >= 0)
        val status = plain.substring(markerIndex + marker.length)
        // One to three digits followed by exactly one newline, with nothing after it.
        require(status.matches(Regex("[0-9]{1,3}\\n")))
        val code = status.trim().toInt()
        // Data stops before the marker's leading newline.
        val data = wire.copyOfRange(0, markerIndex)
        val text = data.toString(Charsets.ISO_8859_1)
        val authoritativeStderr = Regex(
            // Android failure roots are either a start-of-stream/line provider
            // banner or a start-of-line JVM exception. Nested causes must use the
            // Caused form and therefore cannot become authoritative.
            "(^|[\\r\\n])\\s*(?:Error while accessing provider|" +
                "(?:java|android)\\.[^\\r\\n]*Exception|Exception:|Permission Denial|" +
                "Permission denied|\\[ERROR\\]|/system/bin/sh:|usage: adb shell content)"
        ).containsMatchIn(text)
        // Match only a provider banner or a FileNotFoundException at the start
        // of the stream.
        val stderrSignal = text.trimStart().startsWith("Error while accessing provider") ||
            text.trimStart().startsWith("java.io.FileNotFoundException")
        // Only the known home-theme provider authorities are accepted.
        require(
            authority == null || authority in setOf(
                "ai.cleanyourtv.studio.home.theme",
                "ai.cleanyourtv.home.theme",
            ),
        )
        // The provider banner must name exactly this authority on a line of its own.
        val boundProviderError =
            authority != null && Regex(
                "(?m)^Error while accessing provider:\\s*${Regex.escape(authority)}\\s*$",
            ).containsMatchIn(text)
        // A FileNotFoundException line that carries no file path.
        val pathlessProviderMissing =
            Regex(
                "(?m)^java\\.io\\.FileNotFoundException:\\s*" +
                    "open failed: ENOENT \\(No such file or directory\\)\\s*$",
            ).containsMatchIn(text)
        // A missing optional wallpaper has nonzero provider status and FileNotFound
        // text. Accept only a FileNotFound that names this provider file, or the
        // nested provider-root form whose local filename Android omits. Prove its
        // permission-independent ENOENT code in both cases; generic umbrella
        // classes and provider existence are not file-level evidence.
        val missing = stderrSignal && text.contains("FileNotFoundException") &&
            (text.contains(name) || (boundProviderError && pathlessProviderMissing)) &&
            text.contains("ENOENT") && text.contains("No such file or directory") &&
            !text.contains(
                Regex(
                    "Permission|EACCES|SecurityException|Could not find provider|Unsupported operation",
                    RegexOption.IGNORE_CASE,
                ),
            )
        // A missing file yields null whatever the status code.
        if (missing) return null
        // Otherwise the status must be 0 and no error root may appear in the output.
        require(code == 0 && !authoritativeStderr)
        return data
    }

    fun wallpaperConfig(
        previous: ByteArray?,
        bootstrap: ByteArray,
        clockWallpaper: Boolean = false,
    ): ByteArray {
        // The previous config wins; bootstrap is used only when previous is null.
        val input = previous ?: bootstrap
        require(input.isNotEmpty() && input.size <= MAX_CONFIG_BYTES)
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(input)).toString()
        val root = Json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException()
        // If the needed flags are already true, the original bytes are returned unchanged.
        if (root["wallpaper"] == JsonPrimitive(true) &&
            (!clockWallpaper || root["clock_wallpaper"] == JsonPrimitive(true))
        ) {
            return input
        }
        // Other keys are kept, but the output is re-serialized, so the original formatting is
        // lost.
        return JsonObject(
            root.toMutableMap().apply {
                put("wallpaper", JsonPrimitive(true))
                if (clockWallpaper) put("clock_wallpaper", JsonPrimitive(true))
            },
        ).toString().toByteArray(Charsets.UTF_8)
    }

    /** Preserve user-owned config; add only the explicit clock layer intent. */
    fun clockConfig(config: ByteArray): ByteArray {
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(config)).toString()
        val root = Json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException()
        // Returns the same array when the clock flag is already true.
        if (root["clock_wallpaper"] == JsonPrimitive(true)) return config
        return JsonObject(root.toMutableMap().apply { put("clock_wallpaper", JsonPrimitive(true)) })
            .toString().toByteArray(Charsets.UTF_8)
    }
}
