// A stand-in Android TV for tests and the start command (not part of the app): it listens on
// 127.0.0.1 and speaks ADB over TCP, serving the TV state of its data file. Tests start it
// in-process on an ephemeral port; StandInTvMain starts it alone.
package tv.garverio.stubs.tv

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class StandInTv(val state: TvState, private val requestedPort: Int = 0) : AutoCloseable {
    constructor(data: TvData = TvData.load(), port: Int = 0) : this(TvState(data), port)

    /** Whether the user taps "Allow" for a key the TV does not know yet. */
    @Volatile var allowNewKeys = true

    /** The features the CNXN banner offers. */
    @Volatile var features: List<String> = listOf("shell_v2", "cmd", "fixed_push_mkdir")

    /** Check data checksums on frames of protocol version 0x01000000, as adbd of that version does. */
    @Volatile var strictChecksums = true

    /** `sleep` lasts its seconds times this, so a test can run a 150 s watchdog in 0.15 s. */
    @Volatile var timeScale = 1.0

    /** How long a reboot keeps the port closed, then how long until sys.boot_completed=1. */
    @Volatile var rebootDownMs = 2_000L
    @Volatile var bootCompleteMs = 1_000L

    /** The port it listens on (the requested one, or the one the system gave for 0). */
    @Volatile var port = requestedPort
        private set

    internal val transports = CopyOnWriteArrayList<Transport>()
    private val rebooting = AtomicBoolean(false)
    @Volatile private var server: ServerSocket? = null
    @Volatile private var closed = false

    internal val keys = AdbKeys(this)

    internal val authRequired: Boolean get() = state.data.props["ro.adb.secure"] == "1"

    private val adbEnabled: Boolean get() = synchronized(state.lock) { state.data.settings("global")["adb_enabled"] != "0" }

    fun start(): StandInTv {
        listen()
        return this
    }

    private fun listen() {
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        port = ss.localPort
        server = ss
        thread(isDaemon = true, name = "tv-accept") {
            while (!ss.isClosed) {
                val socket = try { ss.accept() } catch (_: IOException) { break }
                // With debugging off, adbd is not running: the connection ends at once.
                if (!adbEnabled) { socket.close(); continue }
                val t = Transport(this, socket)
                transports += t
                thread(isDaemon = true, name = "tv-adb") { t.run() }
            }
        }
    }

    /** Ends every ADB connection, as a dropped Wi-Fi link would. */
    fun dropConnections() {
        transports.forEach { it.close() }
    }

    /** Goes down (port closed), boots afresh (new boot id, processes, home on screen), comes back. */
    fun reboot() {
        if (!rebooting.compareAndSet(false, true)) return
        synchronized(state.lock) { state.data.props["sys.boot_completed"] = "0" }
        server?.close()
        dropConnections()
        thread(isDaemon = true, name = "tv-reboot") {
            try {
                Thread.sleep(rebootDownMs)
                if (closed) return@thread
                synchronized(state.lock) { state.boot() }
                listen()
                Thread.sleep(bootCompleteMs)
                synchronized(state.lock) { state.data.props["sys.boot_completed"] = "1" }
            } finally {
                rebooting.set(false)
            }
        }
    }

    /** `settings put global adb_enabled 0`: adbd stops, taking the open connections with it. */
    internal fun adbOff() {
        thread(isDaemon = true) {
            Thread.sleep(200)
            dropConnections()
        }
    }

    /** A new key offered with AUTH RSAPUBLICKEY: kept in adb_keys when allowed. */
    internal fun offerKey(payload: ByteArray): Boolean {
        val line = payload.toString(Charsets.US_ASCII).trimEnd('\u0000', '\n')
        if (AdbKeys.parse(line) == null) return false
        synchronized(state.lock) {
            val known = state.read(AdbKeys.FILE)?.toString(Charsets.US_ASCII)?.lines().orEmpty()
            if (known.any { it.substringBefore(' ') == line.substringBefore(' ') }) return true
            if (!allowNewKeys) return false
            state.append(AdbKeys.FILE, "$line\n".toByteArray())
        }
        return true
    }

    class Result(val exit: Int, val stdout: String, val stderr: String)

    /** Runs a shell line on the TV as `adb shell` would, without a connection. */
    fun exec(line: String, stdin: ByteArray = ByteArray(0)): Result {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val code = Shell(this).run(line, Io(ByteArrayInputStream(stdin), out, err))
        return Result(code, out.toString(Charsets.UTF_8), err.toString(Charsets.UTF_8))
    }

    override fun close() {
        closed = true
        server?.close()
        dropConnections()
    }
}

/** The keys the TV trusts: /data/misc/adb/adb_keys, one `base64 comment` line each. */
internal class AdbKeys(private val tv: StandInTv) {
    /** Does [signature] sign [token] under one of the trusted keys? */
    fun verify(token: ByteArray, signature: ByteArray): Boolean {
        val lines = synchronized(tv.state.lock) { tv.state.read(FILE) }?.toString(Charsets.US_ASCII)?.lines().orEmpty()
        return lines.mapNotNull { parse(it) }.any { key ->
            runCatching {
                Signature.getInstance("NONEwithRSA").run {
                    initVerify(key)
                    update(SHA1_DIGEST_INFO + token)
                    verify(signature)
                }
            }.getOrDefault(false)
        }
    }

    companion object {
        const val FILE = "/data/misc/adb/adb_keys"
        private val SHA1_DIGEST_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)

        /** An `android_pubkey` line (len, n0inv, n, rr, exponent; little-endian words) as an RSA key. */
        fun parse(line: String): RSAPublicKey? = runCatching {
            val b = ByteBuffer.wrap(Base64.getDecoder().decode(line.trim().substringBefore(' '))).order(ByteOrder.LITTLE_ENDIAN)
            val words = b.getInt(0)
            require(words in 1..256 && b.capacity() == 12 + 8 * words)
            val n = ByteArray(4 * words) { b.get(8 + 4 * words - 1 - it) }
            val e = b.getInt(8 + 8 * words)
            KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, n), BigInteger.valueOf(e.toLong()))) as RSAPublicKey
        }.getOrNull()
    }
}
