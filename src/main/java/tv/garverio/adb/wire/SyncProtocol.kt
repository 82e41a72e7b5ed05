package tv.garverio.adb.wire

/**
 * The file-sync wire: eight-byte `[id:4][arg_u32_le:4]` headers, optionally followed by a payload.
 */
internal object SyncProtocol {
  const val SEND = "SEND"
  const val RECV = "RECV"
  const val STAT = "STAT"
  const val DATA = "DATA"
  const val DONE = "DONE"
  const val OKAY = "OKAY"
  const val FAIL = "FAIL"
  const val QUIT = "QUIT"

  /** adb's 64 KiB sync-data chunk. */
  const val DATA_MAX = 64 * 1024

  // Upper bound on the length of a FAIL message body.
  const val MAX_FAIL_BYTES = 4 * 1024

  // Upper bound on the UTF-8 length of a request path.
  const val MAX_PATH_BYTES = 1024

  /**
   * LIST is accepted on read even though no constant names it.
   */
  val IDS: Set<String> = setOf(SEND, RECV, STAT, DATA, DONE, OKAY, FAIL, QUIT, "LIST")

  /** An eight-byte `[id:4][arg_u32_le:4]` header. */
  fun header(id: String, arg: Int): ByteArray {
    val out = ByteArray(8)
    // Exactly four bytes are copied, so an id shorter than four ASCII bytes throws.
    id.toByteArray(Charsets.US_ASCII).copyInto(out, 0, 0, 4)
    FrameCodec.putIntLe(out, 4, arg)
    return out
  }

  /** `<id><u32_le length><path-bytes>` -- SEND/RECV/STAT take a UTF-8 path as their argument. */
  fun request(id: String, path: String): ByteArray {
    val bytes = path.toByteArray(Charsets.UTF_8)
    // Empty paths are rejected, as are paths over 1024 UTF-8 bytes.
    require(bytes.size in 1..MAX_PATH_BYTES) { "sync path length" }
    // For example, "/sdcard/a" is 9 bytes, so the request is an 8-byte header carrying 9, then the
    // path, 17 bytes in all.
    return header(id, bytes.size) + bytes
  }

  /** One parsed sync header. Its id is guaranteed to be one of [IDS]. */
  internal class Packet(val id: String, val arg: Int)

  /**
   * Reads one eight-byte `[id:4][arg_u32_le:4]` header. Returns null on a clean end-of-stream at a
   * packet boundary. An unknown id is a protocol error.
   */
  suspend fun readPacket(reader: AdbStreamReader): Packet? {
    val header = reader.readFully(8) ?: return null
    val id = String(header, 0, 4, Charsets.US_ASCII)
    if (id !in IDS) throw protocolError("sync packet id is not known")
    /**
     * The u32 argument is read as a signed Int, so values above Int.MAX_VALUE come out negative.
     */
    return Packet(id, FrameCodec.getIntLe(header, 4))
  }

  /** Reads a FAIL message body of [length] bytes, at most [MAX_FAIL_BYTES]. */
  suspend fun readFailMessage(reader: AdbStreamReader, length: Int): String {
    // A negative length from that signed read is rejected here along with anything over 4 KiB.
    if (length !in 0..MAX_FAIL_BYTES) throw protocolError("sync FAIL message of $length bytes")
    val bytes = reader.readFully(length) ?: throw protocolError("the TV ended the stream mid-packet")
    return bytes.toString(Charsets.UTF_8)
  }
}
