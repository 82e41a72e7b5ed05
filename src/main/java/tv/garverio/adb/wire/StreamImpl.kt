package tv.garverio.adb.wire

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

import tv.garverio.core.model.AdbError
import tv.garverio.core.model.AdbException

/** One multiplexed ADB stream of a [ConnectionCore]. */
internal class StreamImpl(private val core: ConnectionCore, val localId: Int) : AdbStream {

  /**
   * Zero means the TV has not answered the open yet, and close relies on that to skip sending
   * CLSE.
   */
  @Volatile var remoteId = 0

  /** Completes once the TV has answered the open. */
  val opened = CompletableDeferred<Unit>()

  /** Inbound DATA payloads. Capacity 4: the sender stalls beyond that, which bounds memory. */
  val inbox = Channel<ByteArray>(capacity = 4)

  /**
   * One token per OKAY the TV sends back. A write waits for it before sending its next chunk.
   */
  private val okays = Channel<Unit>(capacity = 1)

  private val closed = AtomicBoolean(false)
  @Volatile private var remoteClosed = false

  fun onOkay() {
    // With capacity 1 and trySend, an extra OKAY arriving before the writer takes the pending one
    // is dropped, as is one arriving after close.
    okays.trySend(Unit)
  }

  fun onRemoteClose() {
    remoteClosed = true
    inbox.close()
    okays.close()
  }

  fun onFail(error: AdbError) {
    remoteClosed = true
    val exception = AdbException(error)
    // The same exception goes to readers, writers and any pending open, so every waiter fails with
    // the one error.
    inbox.close(exception)
    okays.close(exception)
    opened.completeExceptionally(exception)
  }

  override suspend fun read(): ByteArray? {
    // A closed channel ends the stream in an orderly shutdown (null), and in a torn one (throw).
    val result = inbox.receiveCatching()
    if (result.isClosed) {
      val cause = result.exceptionOrNull()
      if (cause != null) throw cause
      return null
    }
    val chunk = result.getOrThrow()
    // Acknowledge the payload with OKAY so the TV sends the next one.
    if (!remoteClosed && !closed.get()) {
      core.sendQuietly(0x59414b4f /* OKAY */, localId, remoteId)
    }
    return chunk
  }

  override suspend fun write(bytes: ByteArray) {
    if (closed.get()) throw protocolError("write on a closed stream")
    var offset = 0
    while (offset < bytes.size) {
      // This is checked before each chunk, so a close from the TV partway through a write stops
      // the remaining chunks.
      if (remoteClosed) throw core.streamGone()
      // For example, with maxPayload 4096 a 10000-byte write goes out as 4096, 4096 and 1808.
      val take = minOf(core.maxPayload, bytes.size - offset)
      // Chunk to the advertised maximum payload.
      core.send(0x45545257 /* WRTE */, localId, remoteId, bytes, offset, take)
      // One WRTE in flight; block until the TV's OKAY arrives.
      val signal = okays.receiveCatching()
      if (signal.isClosed) throw signal.exceptionOrNull() ?: core.streamGone()
      offset += take
    }
  }

  override fun close() {
    // Only the first call does the cleanup; later calls return at once.
    if (!closed.compareAndSet(false, true)) return
    core.streams -= localId
    core.pendingOpens -= localId
    // Wake any reader/writer still parked on us so shutdown is prompt.
    inbox.close()
    okays.close()
    val peer = remoteId
    // If the peer has not yet spoken there is nothing to tell it -- a CLSE is only meaningful to a
    // stream it knows about.
    if (peer != 0 && !remoteClosed) core.closeRemote(localId, peer)
  }
}
