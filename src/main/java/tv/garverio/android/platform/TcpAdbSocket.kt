package tv.garverio.android.platform

import java.io.IOException
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.garverio.adb.wire.AdbSocket

/**
 * An [AdbSocket] over a plain `java.net.Socket` carrying a wireless-ADB link. The stream calls are
 * blocking, so they run on `Dispatchers.IO`. Closing the socket unblocks a pending read, which is then
 * reported as end of stream.
 */
class TcpAdbSocket(private val socket: Socket) : AdbSocket {
  /**
   * Fetched once at construction, so the socket must already be connected and open here.
   */
  private val input = socket.getInputStream()
  private val output = socket.getOutputStream()

  /**
   * Like `InputStream.read`, this may return fewer than `len` bytes, and -1 at end of stream.
   */
  override suspend fun read(buf: ByteArray, off: Int, len: Int): Int =
    withContext(Dispatchers.IO) {
      try {
        input.read(buf, off, len)
      } catch (e: IOException) {
        // A close from elsewhere surfaces as IOException on the blocked read; report it as a normal EOF.
        if (socket.isClosed) -1 else throw e
      }
    }

  /**
   * Blocks until every byte is handed to the stream; unlike `read`, a close from elsewhere is not
   * turned into a normal result.
   */
  override suspend fun write(buf: ByteArray, off: Int, len: Int) =
    withContext(Dispatchers.IO) { output.write(buf, off, len) }

  override suspend fun flush() = withContext(Dispatchers.IO) { output.flush() }

  // Errors while closing are ignored; a `CancellationException` is still rethrown.
  override fun close() {
    try {
      socket.close()
    } catch (_: IOException) {
      // Best-effort teardown: a socket that died mid-close is already gone.
    } catch (e: CancellationException) {
      throw e
    }
  }
}
