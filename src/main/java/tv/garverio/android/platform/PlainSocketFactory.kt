package tv.garverio.android.platform

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.garverio.adb.wire.AdbSocket
import tv.garverio.adb.wire.SocketFactory
import tv.garverio.core.model.Endpoint

/**
 * A [SocketFactory] that dials a plain TCP connection to the endpoint and wraps it in a
 * [TcpAdbSocket]. The blocking connect runs on `Dispatchers.IO`.
 */
class PlainSocketFactory : SocketFactory {
  override suspend fun connect(endpoint: Endpoint, timeoutMs: Long): AdbSocket =
    withContext(Dispatchers.IO) {
      val socket = Socket()
      try {
        socket.connect(InetSocketAddress(endpoint.host, endpoint.port), timeoutMs.toInt())
        TcpAdbSocket(socket)
      } catch (e: Exception) {
        socket.close()
        throw e
      }
    }
}
