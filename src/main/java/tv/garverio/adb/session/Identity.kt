/*
 * Gets a TV's identity by running getprop through Exec.run, parsing lines shaped like [key]:
 * [value] into a map, and building a TvIdentity from that map. The TvId is a SHA-256 of serial
 * plus device. Missing serial or device stops the build with a protocol error.
 */
package tv.garverio.adb.session

import java.security.MessageDigest
import tv.garverio.adb.wire.AdbConnection
import tv.garverio.adb.wire.protocolError
import tv.garverio.core.model.TvId
import tv.garverio.core.session.ExecSpec
import tv.garverio.core.session.TvIdentity
import tv.garverio.core.store.Clock

// TV identity: additive getprop parsing + stable TvId derivation.
internal object Identity {

    /**
     * Keys must be 1 to 256 characters with no ']', and values at most 4096 characters. Any line
     * that doesn't match entirely is skipped.
     */
    private val PROP_LINE = Regex("""^\[([^\]]{1,256})\]: \[(.{0,4096})\]$""")

    // First occurrence of each key wins.
    fun parseProps(text: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (match in text.lineSequence().mapNotNull { PROP_LINE.matchEntire(it) }) {
            out.putIfAbsent(match.groupValues[1], match.groupValues[2])
        }
        return out
    }

    // Stable and non-reversible: serial + device hashed, truncated to 16
    // hex chars.
    fun tvId(serial: String, device: String): TvId {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((serial + device).encodeToByteArray())
        // Each byte becomes two hex digits, so 16 characters are the digest's first 8 bytes.
        return TvId(digest.joinToString("") { "%02x".format(it) }.take(16))
    }

    fun from(
        props: Map<String, String>,
        features: Set<String>,
        maxPayload: Int,
    ): TvIdentity {
        // orEmpty plus ifBlank makes an absent key and a whitespace-only value fail alike.
        val serial = props["ro.serialno"].orEmpty().ifBlank {
            throw protocolError("the TV reports no serial number")
        }
        val device = props["ro.product.device"].orEmpty().ifBlank {
            throw protocolError("the TV reports no device name")
        }
        // A missing or non-numeric sdk becomes 0. adbSecure is true only for exactly "1" after
        // trimming.
        return TvIdentity(
            tvId = tvId(serial, device),
            serialLast4 = serial.takeLast(4),
            device = device,
            model = props["ro.product.model"].orEmpty(),
            sdk = props["ro.build.version.sdk"]?.trim()?.toIntOrNull() ?: 0,
            adbSecure = props["ro.adb.secure"]?.trim() == "1",
            features = features,
            maxPayload = maxPayload,
        )
    }

    // getprop via shell_v2: exit code, bounded wait, capped read.
    suspend fun read(conn: AdbConnection, clock: Clock): TvIdentity {
        // Waits at most 5 s in total and 3 s between packets.
        val result = Exec.run(
            conn = conn,
            line = SessionLines.GETPROP,
            spec = ExecSpec(timeoutMs = 5_000, idleTimeoutMs = 3_000),
            clock = clock,
        )
        if (result.exit != 0) throw protocolError("getprop failed on the TV (exit ${result.exit})")
        return from(parseProps(result.stdout), conn.features, conn.maxPayload)
    }
}
