// A stand-in Android TV for tests and the start command (not part of the app): the device side of
// one ADB connection — frames, the CNXN/AUTH handshake, and OPEN/OKAY/WRTE/CLSE streams that keep
// at most 4 unacknowledged writes in flight.
package tv.garverio.stubs.tv

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Wire encodes and decodes the 24-byte little-endian frame. The version the host offers in CNXN
 * decides whether checksums are written. Checksums are checked on read only when the TV asks for
 * strict checksums, and never on the first frame. Transport.run performs the handshake, then
 * serves frames until the socket fails or the host sends CNXN again. Close then releases every
 * stream and removes the Transport from the TV. An OPEN looks up a service in AdbServices and runs
 * it on a daemon thread against a DevStream. Each WRTE from the DevStream takes one of 4 semaphore
 * permits, and each OKAY returns one. Its queue holds the host's payloads, with an empty-array
 * marker for the end of the stream.
 */
internal class Packet(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

internal object Wire {
    const val CNXN = 0x4e584e43
    const val AUTH = 0x48545541
    const val OPEN = 0x4e45504f
    const val OKAY = 0x59414b4f
    const val CLSE = 0x45534c43
    const val WRTE = 0x45545257
    const val VERSION = 0x01000000
    /** From this version on, frames carry no data checksum. */
    const val VERSION_SKIP_CHECKSUM = 0x01000001
    const val MAX_PAYLOAD = 1024 * 1024
    val EMPTY = ByteArray(0)

    fun checksum(data: ByteArray): Int = data.sumOf { it.toInt() and 0xff }

    fun encode(cmd: Int, arg0: Int, arg1: Int, data: ByteArray, withChecksum: Boolean): ByteArray {
        val b = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(if (withChecksum) checksum(data) else 0).putInt(cmd xor -1).put(data)
        return b.array()
    }

    /** One frame, or null at a clean end of stream before a header. */
    fun read(input: InputStream, checkData: Boolean): Packet? {
        val h = input.readNBytes(24)
        if (h.isEmpty()) return null
        if (h.size < 24) throw EOFException("short header")
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.getInt(0)
        val len = b.getInt(12)
        if (b.getInt(20) != cmd xor -1) throw IOException("bad magic")
        if (len < 0 || len > MAX_PAYLOAD) throw IOException("payload of $len bytes")
        val data = input.readNBytes(len)
        if (data.size < len) throw EOFException("short payload")
        if (checkData && checksum(data) != b.getInt(16)) throw IOException("checksum mismatch")
        return Packet(cmd, b.getInt(4), b.getInt(8), data)
    }
}

/** The device end of one TCP connection. */
internal class Transport(private val tv: StandInTv, private val socket: Socket) {
    private val input = BufferedInputStream(socket.getInputStream())
    private val output = socket.getOutputStream()
    private val streams = ConcurrentHashMap<Int, DevStream>()
    private val ids = AtomicInteger(0)
    private var version = Wire.VERSION
    /** The host's payload limit: our writes never exceed it. */
    @Volatile var maxData = 4096
        private set

    private val checksummed get() = version < Wire.VERSION_SKIP_CHECKSUM

    fun send(cmd: Int, arg0: Int, arg1: Int, data: ByteArray = Wire.EMPTY) {
        val frame = Wire.encode(cmd, arg0, arg1, data, checksummed)
        synchronized(output) {
            output.write(frame)
            output.flush()
        }
    }

    fun run() {
        try {
            if (handshake()) serve()
        } catch (_: IOException) {
        } finally {
            close()
        }
    }

    fun close() {
        runCatching { socket.close() }
        streams.values.forEach { it.remoteClosed() }
        streams.clear()
        tv.transports.remove(this)
    }

    private fun read(): Packet? = Wire.read(input, tv.strictChecksums && checksummed)

    private fun token() = ByteArray(20).also { RANDOM.nextBytes(it) }

    /** CNXN, then (on a secure TV) AUTH: a signed token from a known key, or a new key that is allowed. */
    private fun handshake(): Boolean {
        var m = Wire.read(input, false) ?: return false
        while (m.cmd != Wire.CNXN) m = read() ?: return false
        connect(m)
        if (!tv.authRequired) return banner()
        var token = token()
        send(Wire.AUTH, 1, 0, token)
        var refused = 0
        while (true) {
            m = read() ?: return false
            when {
                m.cmd == Wire.CNXN -> { connect(m); token = token(); send(Wire.AUTH, 1, 0, token) }
                m.cmd != Wire.AUTH -> Unit
                m.arg0 == 2 && tv.keys.verify(token, m.data) -> return banner()
                m.arg0 == 3 && tv.offerKey(m.data) -> return banner()
                else -> {
                    // A refused key: ask again; after three refusals the TV hangs up.
                    if (m.arg0 == 3 && ++refused >= 3) return false
                    token = token()
                    send(Wire.AUTH, 1, 0, token)
                }
            }
        }
    }

    private fun connect(m: Packet) {
        version = minOf(m.arg0, Wire.VERSION_SKIP_CHECKSUM)
        maxData = minOf(m.arg1, Wire.MAX_PAYLOAD).coerceAtLeast(4096)
    }

    private fun banner(): Boolean {
        val p = tv.state.data.props
        val banner = "device::ro.product.name=${p["ro.product.name"].orEmpty()};ro.product.model=${p["ro.product.model"].orEmpty()};" +
            "ro.product.device=${p["ro.product.device"].orEmpty()};features=${tv.features.joinToString(",")}"
        send(Wire.CNXN, version, Wire.MAX_PAYLOAD, banner.toByteArray())
        return true
    }

    private fun serve() {
        while (true) {
            val m = read() ?: return
            when (m.cmd) {
                Wire.OPEN -> open(m)
                Wire.WRTE -> streams[m.arg1]?.takeIf { it.remoteId == m.arg0 }?.onData(m.data)
                Wire.OKAY -> streams[m.arg1]?.onOkay()
                Wire.CLSE -> streams.remove(m.arg1)?.remoteClosed()
                Wire.CNXN -> return
            }
        }
    }

    private fun open(m: Packet) {
        val name = m.data.toString(Charsets.UTF_8).trimEnd('\u0000')
        val service = AdbServices.find(tv, name)
        if (service == null) {
            send(Wire.CLSE, 0, m.arg0)
            return
        }
        val s = DevStream(this, ids.incrementAndGet(), m.arg0)
        streams[s.id] = s
        send(Wire.OKAY, s.id, m.arg0)
        thread(isDaemon = true, name = "tv-$name".take(40)) {
            try {
                service(s)
            } catch (_: IOException) {
            } catch (_: InterruptedException) {
            } finally {
                s.close()
            }
        }
    }

    fun forget(s: DevStream) {
        streams.remove(s.id)
    }

    companion object {
        private val RANDOM = SecureRandom()
    }
}

/** One stream the host opened: writes wait for the host's OKAY once 4 are in flight. */
internal class DevStream(private val t: Transport, val id: Int, val remoteId: Int) {
    private val window = Semaphore(4)
    private val inbox = LinkedBlockingQueue<ByteArray>()
    @Volatile private var closed = false

    @Synchronized
    fun write(data: ByteArray) {
        var off = 0
        while (off < data.size) {
            window.acquire()
            if (closed) throw IOException("stream closed")
            val n = minOf(t.maxData, data.size - off)
            t.send(Wire.WRTE, id, remoteId, data.copyOfRange(off, off + n))
            off += n
        }
    }

    fun onOkay() = window.release()

    fun onData(d: ByteArray) = inbox.put(d)

    /** The host's next payload (acknowledged as it is taken), or null once the host closed. */
    fun read(): ByteArray? {
        val d = inbox.take()
        if (d === EOF) {
            inbox.put(EOF)
            return null
        }
        if (!closed) t.send(Wire.OKAY, id, remoteId)
        return d
    }

    fun remoteClosed() {
        closed = true
        inbox.put(EOF)
        window.release(64)
    }

    fun close() {
        if (!closed) {
            closed = true
            t.forget(this)
            runCatching { t.send(Wire.CLSE, id, remoteId) }
        }
        inbox.put(EOF)
        window.release(64)
    }

    /** The host's bytes as one input stream. */
    fun input(): InputStream = object : InputStream() {
        private var buf = Wire.EMPTY
        private var pos = 0
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (pos >= buf.size) {
                buf = this@DevStream.read() ?: return -1
                pos = 0
            }
            val n = minOf(len, buf.size - pos)
            System.arraycopy(buf, pos, b, off, n)
            pos += n
            return n
        }
    }

    companion object {
        private val EOF = ByteArray(0)
    }
}
