package tv.garverio.adb.wire

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey

/**
 * A 2048-bit RSA [AdbSigner] held in process memory as "software" backing.
 *
 * [onReset] is invoked with the new key pair after a regeneration.
 */
public class SoftwareRsaAdbSigner(
  keyPair: KeyPair,
  override val backing: KeyBacking = KeyBacking.WRAPPED_SOFTWARE,
  private val onReset: suspend (KeyPair) -> Unit = {},
) : AdbSigner {

  /** The current key pair; replaced by [reset]. */
  @Volatile
  public var keyPair: KeyPair = keyPair
    private set

  private val publicKey: RSAPublicKey get() = keyPair.public as RSAPublicKey

  override val publicKeyLine: String get() = AdbPublicKeyCodec.line(publicKey)

  override val fingerprint: String get() = AdbPublicKeyCodec.fingerprint(publicKey)

  override suspend fun sign(token: AuthToken): ByteArray {
    // ADB AUTH tokens are exactly 20 bytes, so any other size is rejected before the private key
    // is used.
    require(token.bytes.size == 20) { "adb tokens are 20 bytes" }
    return AdbSignature.sign(keyPair.private, token)
  }

  /**
   * Regenerates the key pair and hands the new one to [onReset].
   */
  override suspend fun reset() {
    // The field is replaced before onReset runs, so a sign call made while the callback is
    // suspended already uses the new key.
    keyPair = generateKeyPair()
    onReset(keyPair)
  }

  public companion object {
    /**
     * A fresh 2048-bit pair from the default RSA provider; the publicKey cast relies on this being
     * RSA.
     */
    public fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply {
      initialize(2048)
    }.generateKeyPair()
  }
}
