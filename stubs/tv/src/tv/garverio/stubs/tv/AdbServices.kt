// A stand-in Android TV for tests and the start command (not part of the app): the services a host
// can open — shell (v2 packets or raw), exec:, sync: (STAT, LIST, SEND, RECV, QUIT) and reboot:.
package tv.garverio.stubs.tv

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * When the host opens a stream, Transport looks up a handler with find and runs it on its own
 * thread. Shell and exec run one command line through Shell with Io streams. These streams either
 * pass the DevStream's bytes through unchanged or frame them as v2 packets that end with an exit
 * packet. Sync reads 8-byte requests (four-letter id, little-endian length, path) in a loop until
 * QUIT or the end of the stream. It holds the TV state's lock for each lookup or write.
 */
internal object AdbServices {
    /** Ids of shell protocol v2 packets: `[id u8][length u32 LE][data]`. */
    private const val STDIN = 0
    private const val STDOUT = 1
    private const val STDERR = 2
    private const val EXIT = 3
    private const val CLOSE_STDIN = 3
    private const val DATA_MAX = 64 * 1024

    /** The handler for a service name, or null when the TV does not offer it. */
    fun find(tv: StandInTv, name: String): ((DevStream) -> Unit)? {
        val service = name.substringBefore(':')
        val command = name.substringAfter(':', "")
        return when {
            // Service arguments ("shell,v2,raw:") come with the shell_v2 feature; "v2" picks its packets.
            (service == "shell" || (service.startsWith("shell,") && "shell_v2" in tv.features)) && command.isNotEmpty() ->
                { s -> shell(tv, s, command, "v2" in service.split(',')) }
            service == "exec" && command.isNotEmpty() -> { s -> shell(tv, s, command, false) }
            name == "sync:" -> { s -> sync(tv, s) }
            // Any text after "reboot:" is ignored here and nothing is written back, unlike adbd,
            // which reboots into a named target such as recovery or bootloader.
            service == "reboot" -> { _ -> tv.reboot() }
            else -> null
        }
    }

    private fun shell(tv: StandInTv, s: DevStream, line: String, v2: Boolean) {
        val raw = s.input()
        val out = if (v2) packets(s, STDOUT) else raw(s)
        val io = Io(if (v2) stdin(raw) else raw, out, if (v2) packets(s, STDERR) else out)
        val code = try {
            Shell(tv).run(line, io)
        } catch (e: InterruptedException) {
            137
        } catch (e: RuntimeException) {
            io.warn("/system/bin/sh: ${e.javaClass.simpleName}: ${e.message}\n")
            1
        }
        if (v2) s.write(byteArrayOf(EXIT.toByte(), 1, 0, 0, 0, code.toByte()))
    }

    private fun raw(s: DevStream) = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) = s.write(b.copyOfRange(off, off + len))
    }

    /** Output as shell v2 packets of [id], each within the host's payload limit. */
    private fun packets(s: DevStream, id: Int) = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            var at = off
            while (at < off + len) {
                val n = minOf(DATA_MAX, off + len - at)
                s.write(byteArrayOf(id.toByte()) + le(n) + b.copyOfRange(at, at + n))
                at += n
            }
        }
    }

    /** The host's stdin packets as a stream; ends at close-stdin or when the host closes. */
    private fun stdin(raw: InputStream) = object : InputStream() {
        private val input = DataInputStream(raw)
        private var left = 0
        private var done = false
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (left == 0) {
                if (done) return -1
                val id = input.read()
                if (id < 0) { done = true; return -1 }
                val n = Integer.reverseBytes(input.readInt())
                when (id) {
                    STDIN -> left = n
                    CLOSE_STDIN -> { input.skipNBytes(n.toLong()); done = true }
                    else -> input.skipNBytes(n.toLong())
                }
            }
            val got = input.read(b, off, minOf(len, left))
            if (got < 0) return -1
            left -= got
            return got
        }
    }

    // ---- sync ----

    private fun sync(tv: StandInTv, s: DevStream) {
        val input = DataInputStream(s.input())
        val st = tv.state
        while (true) {
            val head = input.readNBytes(8)
            if (head.size < 8) return
            val id = String(head, 0, 4, Charsets.US_ASCII)
            val len = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            if (len < 0 || len > 1024) { fail(s, "invalid path length $len"); return }
            val path = String(input.readNBytes(len), Charsets.UTF_8)
            when (id) {
                "STAT" -> {
                    val n = synchronized(st.lock) { st.node(path) }
                    s.write("STAT".toByteArray() + le(mode(n)) + le(n?.bytes?.size ?: if (n != null) 4096 else 0) + le(n?.mtimeSec?.toInt() ?: 0))
                }
                "LIST" -> {
                    val entries = synchronized(st.lock) {
                        if (st.isDir(path)) st.list(path).map { it to st.node("$path/$it")!! } else emptyList()
                    }
                    for ((name, n) in entries) {
                        val b = name.toByteArray()
                        s.write("DENT".toByteArray() + le(mode(n)) + le(n.bytes?.size ?: 4096) + le(n.mtimeSec.toInt()) + le(b.size) + b)
                    }
                    s.write("DONE".toByteArray() + ByteArray(16))
                }
                "SEND" -> if (!receive(st, s, input, path)) return
                "RECV" -> {
                    val n = synchronized(st.lock) { st.node(path) }
                    val bytes = n?.bytes ?: run {
                        fail(s, if (n == null) "open failed: No such file or directory" else "read failed: Is a directory")
                        return
                    }
                    var off = 0
                    while (off < bytes.size) {
                        val n = minOf(DATA_MAX, bytes.size - off)
                        s.write("DATA".toByteArray() + le(n) + bytes.copyOfRange(off, off + n))
                        off += n
                    }
                    s.write("DONE".toByteArray() + le(0))
                }
                "QUIT" -> return
                else -> { fail(s, "unknown command $id"); return }
            }
        }
    }

    /** SEND `path,mode`: DATA chunks then DONE(mtime); the file is written on DONE. */
    private fun receive(st: TvState, s: DevStream, input: DataInputStream, spec: String): Boolean {
        val path = spec.substringBeforeLast(',')
        val mode = spec.substringAfterLast(',', "420").toIntOrNull() ?: 420
        val refusal = synchronized(st.lock) {
            when {
                !st.writable(path) -> "couldn't create file: Permission denied"
                st.isDir(path) -> "couldn't create file: Is a directory"
                generateSequence(st.norm("$path/..")) { if (it == "/") null else st.norm("$it/..") }
                    .any { st.node(it)?.isDir == false } -> "couldn't create file: Not a directory"
                else -> null
            }
        }
        if (refusal != null) fail(s, refusal)
        val body = java.io.ByteArrayOutputStream()
        while (true) {
            val head = input.readNBytes(8)
            if (head.size < 8) throw EOFException()
            val id = String(head, 0, 4, Charsets.US_ASCII)
            val arg = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            when (id) {
                "DATA" -> {
                    if (arg < 0 || arg > DATA_MAX) return fail(s, "invalid data message: size $arg")
                    body.write(input.readNBytes(arg))
                }
                "DONE" -> {
                    // A refused file still drains the host's data so the FAIL reaches it.
                    if (refusal != null) return false
                    val error = synchronized(st.lock) {
                        if (body.size() / 1024 >= st.dataFreeKb() && st.norm(path).startsWith("/data/")) "write failed: No space left on device"
                        else {
                            st.put(path, body.toByteArray(), mode and 0x1ff)
                            st.node(path)!!.mtimeSec = arg.toLong() and 0xffffffffL
                            null
                        }
                    }
                    if (error != null) return fail(s, error)
                    s.write("OKAY".toByteArray() + le(0))
                    return true
                }
                else -> return fail(s, "invalid data message: expected DATA or DONE, got $id")
            }
        }
    }

    private fun fail(s: DevStream, message: String): Boolean {
        val b = message.toByteArray()
        s.write("FAIL".toByteArray() + le(b.size) + b)
        return false
    }

    private fun mode(n: FileNode?): Int = when {
        n == null -> 0
        n.isDir -> 0x4000 or n.mode
        else -> 0x8000 or n.mode
    }

    private fun le(v: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
}
