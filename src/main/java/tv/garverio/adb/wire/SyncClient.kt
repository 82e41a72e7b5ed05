package tv.garverio.adb.wire

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException
import tv.garverio.core.model.RemotePath

/**
 * One adb sync session.
 *
 * @param idleTimeoutMs bounds each single read or write by how long the TV stays silent, not by
 *   how long the whole resource takes to move: a host that stops sending bytes surfaces a
 *   Timeout instead of hanging the coroutine forever. 0 disables the bound.
 */
class SyncClient(
  private val stream: AdbStream,
  private val idleTimeoutMs: Long = 0L,
  private val phase: String = "sync", // the `phase` a Timeout reports
) {
  private val reader = AdbStreamReader(stream)

  private suspend fun <T> bounded(block: suspend () -> T): T {
    if (idleTimeoutMs <= 0) return block()
    // withTimeoutOrNull also yields null on timeout, while block may legitimately return null
    // (readPacket at end of stream). Wrapping the result in Box keeps the two apart: only a
    // missing Box means the timeout fired.
    val result = withTimeoutOrNull(idleTimeoutMs) { Box(block()) } ?: throw AdbException(AdbError.Transport.Timeout(phase))
    return result.value
  }

  private suspend fun write(bytes: ByteArray) = bounded { stream.write(bytes) }

  private suspend fun readPacket(): SyncProtocol.Packet? = bounded { SyncProtocol.readPacket(reader) }

  private class Box<T>(val value: T)

  /**
   * Pushes [chunks] to [remotePath]; throws [SyncFailedException] when the TV answers with FAIL.
   * When a protocol error interrupts the push itself, a FAIL frame the TV already sent is read
   * back via [pendingFail] and reported instead of the protocol error.
   */
  suspend fun send(remotePath: String, mode: Int, mtimeSeconds: Int, chunks: suspend () -> ByteArray?, onProgress: suspend (Long) -> Unit = {}) {
    write(SyncProtocol.request("SEND", "$remotePath,$mode"))
    var sent = 0L
    try {
      var chunk = chunks()
      while (chunk != null) {
        // Empty chunks send no frame and report no progress, but the loop keeps going until chunks
        // returns null.
        if (chunk.isNotEmpty()) {
          require(chunk.size <= 65536) { "sync chunk over 64 KiB" }
          // Header and payload go out as one frame in a single write.
          write(SyncProtocol.header("DATA", chunk.size) + chunk)
          sent += chunk.size
          onProgress(sent)
        }
        chunk = chunks()
      }
      write(SyncProtocol.header("DONE", mtimeSeconds))
    } catch (e: AdbException) {
      // A protocol failure may hide a FAIL frame the TV already sent; report that one instead.
      if (e.error is AdbError.Transport.Protocol) pendingFail()?.let { throw it }
      throw e
    }
    val reply = readPacket() ?: throw goneWhileSyncing()
    when (reply.id) {
      "OKAY" -> return
      "FAIL" -> throw SyncFailedException(SyncProtocol.readFailMessage(reader, reply.arg))
      else -> throw protocolError("unexpected sync reply ${reply.id} to SEND")
    }
  }

  /** The FAIL frame of a rejected open when one is already in flight, else null. A stream that ends behind it means there was no answer to find. */
  private suspend fun pendingFail(): SyncFailedException? {
    val reply = try { SyncProtocol.readPacket(reader) } catch (e: AdbException) { null }
    if (reply == null || reply.id != "FAIL") return null
    return try { SyncFailedException(SyncProtocol.readFailMessage(reader, reply.arg)) } catch (e: AdbException) { null }
  }

  /** Pulls [remotePath] fully into memory, rejecting (before fetching the rest) a DATA chunk whose declared length alone already implies more than [maxBytes]. */
  suspend fun recv(remotePath: String, maxBytes: Long): ByteArray {
    require(maxBytes >= 0)
    write(SyncProtocol.request("RECV", remotePath))
    val out = ByteArrayOutputStream()
    var total = 0L
    var packet = readPacket()
    while (true) {
      val p = packet ?: throw goneWhileSyncing()
      when (p.id) {
        "DATA" -> {
          // A chunk is allowed up to 65536 bytes, the same limit send enforces.
          if (p.arg < 0 || p.arg > 65536) throw protocolError("sync DATA chunk of ${p.arg} bytes")
          // The running total is checked against the declared length before the payload is read.
          // With maxBytes 100000, a second 65536-byte chunk makes the total 131072, so it fails
          // without fetching those bytes.
          total += p.arg
          if (total > maxBytes) throw protocolError("pull larger than $maxBytes bytes")
          out.write(bounded { reader.readFully(p.arg) } ?: throw protocolError("the TV ended the stream mid-packet"))
          packet = readPacket()
        }
        "DONE" -> return out.toByteArray()
        "FAIL" -> throw SyncFailedException(SyncProtocol.readFailMessage(reader, p.arg))
        else -> throw protocolError("unexpected sync reply ${p.id} to RECV")
      }
    }
  }

  /** Pulls [src] fully into memory; see [recv]. */
  suspend fun pull(src: RemotePath, maxBytes: Long): ByteArray = recv(src.absolute, maxBytes)

  /** Ends the session. */
  suspend fun quit() {
    // CancellationException is rethrown so that cancelling the coroutine still propagates, while
    // any other failure to send QUIT is ignored.
    try { stream.write(SyncProtocol.header("QUIT", 0)) } catch (e: CancellationException) { throw e } catch (_: Exception) { /* best effort */ }
  }

  private fun goneWhileSyncing(): AdbException = protocolError("the TV closed the sync stream")
}
