package tv.garverio.adb.wire

/**
 * Upgrades an in-the-clear ADB connection to TLS.
 */
public interface TlsUpgrader {
  /**
   * Upgrades the in-the-clear [socket] to TLS, pinned to [pin] when one is given. Returns the
   * upgraded socket.
   */
  public suspend fun upgrade(socket: AdbSocket, pin: String?): AdbSocket
}
