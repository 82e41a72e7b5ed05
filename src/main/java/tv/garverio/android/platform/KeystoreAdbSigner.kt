package tv.garverio.android.platform

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.garverio.adb.wire.AdbPublicKeyCodec
import tv.garverio.adb.wire.AdbSignature
import tv.garverio.adb.wire.AdbSigner
import tv.garverio.adb.wire.AuthToken
import tv.garverio.adb.wire.KeyBacking

/**
 * An [AdbSigner] whose RSA-2048 ADB key is kept in this phone's KeyStore where possible.
 *
 * Store order (first one that passes the self-test wins):
 *
 *  1. **StrongBox**, via the `AndroidKeyStore` provider.
 *  2. **TEE**, via the `AndroidKeyStore` provider.
 *  3. **Wrapped software** RSA-2048. The key is generated in process and its PKCS#8 encoding is
 *     stored sealed by [SecretBox].
 *
 * Tokens are 20 bytes; signatures are 256 bytes.
 */
class KeystoreAdbSigner private constructor(
  private val context: Context,
  @Volatile private var engine: Engine,
) : AdbSigner {

  private val mutex = Mutex()

  override val publicKeyLine: String
    get() = AdbPublicKeyCodec.line(engine.publicKey)

  override val fingerprint: String
    get() = AdbPublicKeyCodec.fingerprint(engine.publicKey)

  override val backing: KeyBacking
    get() = engine.backing

  val provisioningNotes: List<String>
    get() = readNotes(context)

  override suspend fun sign(token: AuthToken): ByteArray = withContext(Dispatchers.IO) {
    // Any token size other than 20 bytes throws IllegalArgumentException before signing starts.
    require(token.bytes.size == 20) { "adb tokens are 20 bytes" }
    engine.sign(token)
  }

  override suspend fun reset() = withContext(Dispatchers.IO) {
    // The mutex keeps two resets from interleaving their deletes and generations under the same
    // alias.
    mutex.withLock {
      deleteAll(context)
      engine = provision(context)
    }
  }

  /** The private-key operation, wherever that key lives. */
  private sealed interface Engine {
    val publicKey: RSAPublicKey
    val backing: KeyBacking

    /** Signs an adb auth token. */
    fun sign(token: AuthToken): ByteArray
  }

  /** KeyStore-backed key: the private half is opaque to us and stays in the device's KeyStore. */
  private class KeystoreEngine(
    private val privateKey: PrivateKey,
    override val publicKey: RSAPublicKey,
    override val backing: KeyBacking,
  ) : Engine {
    override fun sign(token: AuthToken): ByteArray =
      AdbSignature.sign(privateKey, token, PROVIDER)
  }

  /**
   * Wrapped-software key. The RSA key object holds the real private key in process memory, while
   * the copy on disk is sealed.
   */
  private class SoftwareEngine(private val keyPair: KeyPair) : Engine {
    override val publicKey: RSAPublicKey
      get() = keyPair.public as RSAPublicKey

    override val backing: KeyBacking
      get() = KeyBacking.WRAPPED_SOFTWARE

    // No provider named: the default provider signs.
    override fun sign(token: AuthToken): ByteArray = AdbSignature.sign(keyPair.private, token)
  }

  companion object {
    private const val PROVIDER = "AndroidKeyStore"
    /**
     * Changing ALIAS makes stored KeyStore keys unfindable, so load returns null and a new key is
     * provisioned.
     */
    const val ALIAS = "cleanyourtv.adb.rsa.v1"
    private const val SEALED_FILE = "adbkey.p8.sealed"
    private const val BACKING_FILE = "adbkey.backing"
    private const val NOTES_FILE = "adbkey.notes"

    /** Loads the existing key, or provisions one. */
    suspend fun create(context: Context): KeystoreAdbSigner = withContext(Dispatchers.IO) {
      val app = context.applicationContext
      // The application context is stored so that no Activity is retained.
      KeystoreAdbSigner(app, load(app) ?: provision(app))
    }

    /** Key state files live under `noBackupFilesDir`. */
    private fun dir(context: Context): File = context.noBackupFilesDir

    /**
     * A missing file gives an empty list, and blank lines are dropped.
     */
    private fun readNotes(context: Context): List<String> =
      File(dir(context), NOTES_FILE).takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }
        ?: emptyList()

    /**
     * AndroidKeyStore must be loaded, with a null parameter, before any entry can be read.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    /** The stored key, or null if it is missing, unreadable or fails the self-test. */
    private fun load(context: Context): Engine? {
      val backingFile = File(dir(context), BACKING_FILE)
      if (!backingFile.isFile) return null
      // A missing, garbled or unknown backing name counts as no key, which leads to provisioning.
      val backing = runCatching { KeyBacking.valueOf(backingFile.readText().trim()) }.getOrNull()
          ?: return null

      val engine = try {
        when (backing) {
          KeyBacking.STRONGBOX, KeyBacking.TEE -> {
            val ks = keyStore()
            // The backing file names a KeyStore backing, but the entry is gone, for example after
            // keys were cleared.
            if (!ks.containsAlias(ALIAS)) return null
            val priv = ks.getKey(ALIAS, null) as PrivateKey
            val pub = ks.getCertificate(ALIAS).publicKey as RSAPublicKey
            KeystoreEngine(priv, pub, backing).takeIf { selfTest(it) == null }
          }
          KeyBacking.WRAPPED_SOFTWARE -> {
            val sealed = File(dir(context), SEALED_FILE).takeIf { it.isFile }?.readBytes()
              ?: return null
            val pkcs8 = SecretBox().open(sealed)
            val kf = KeyFactory.getInstance("RSA")
            // The CRT form carries the public exponent, which is needed to rebuild the public key
            // from the private key alone.
            val priv = kf.generatePrivate(PKCS8EncodedKeySpec(pkcs8)) as RSAPrivateCrtKey
            val pub = kf.generatePublic(RSAPublicKeySpec(priv.modulus, priv.publicExponent))
              as RSAPublicKey
            SoftwareEngine(KeyPair(pub, priv)).takeIf { selfTest(it) == null }
          }
        }
      } catch (e: Exception) {
        // A key that is present but unreadable counts as no key.
        null
      }

      return engine
    }

    /**
     * Generates the best key this phone can give us. A wrapped-software key is only chosen once
     * every KeyStore backing has failed.
     */
    private fun provision(context: Context): Engine {
      // Clears every earlier key and state file first, so a stale sealed file or backing file can
      // never pair with the key generated below.
      deleteAll(context)
      val notes = mutableListOf<String>()

      val ks = keyStore()
      // StrongBox is tried first, then TEE. Both passes use the same ALIAS, so each pass must
      // remove what an earlier pass left behind.
      for (strongBox in listOf(true, false)) {
        val backing = if (strongBox) KeyBacking.STRONGBOX else KeyBacking.TEE
        try {
          if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
          val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER)
          val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN,
          )
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_NONE)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            // No user authentication per signature.
            .setUserAuthenticationRequired(false)
          // Only the first pass asks for StrongBox. The second pass leaves the choice to the
          // provider.
          if (strongBox) spec.setIsStrongBoxBacked(true)
          kpg.initialize(spec.build())
          kpg.generateKeyPair()
        } catch (_: StrongBoxUnavailableException) {
          notes += "$backing: StrongBox unavailable"
          continue
        } catch (e: Exception) {
          // Record the failure and try the next backing.
          notes += "$backing: generate failed: ${e.javaClass.simpleName}"
          continue
        }

        val engine = try {
          val priv = ks.getKey(ALIAS, null) as PrivateKey
          val pub = ks.getCertificate(ALIAS).publicKey as RSAPublicKey
          KeystoreEngine(priv, pub, backing)
        } catch (e: Exception) {
          notes += "$backing: load failed: ${e.javaClass.simpleName}"
          // The entry is removed so the next pass, or the software fallback, starts without it.
          runCatching { ks.deleteEntry(ALIAS) }
          continue
        }

        val failure = selfTest(engine)
        if (failure != null) {
          notes += "$backing: self-test failed: $failure"
          runCatching { ks.deleteEntry(ALIAS) }
          continue
        }

        // A key outside secure hardware is still used. The fact is only recorded in the notes.
        if (!insideSecureHardware(engine)) {
          notes += "$backing: key is not inside secure hardware on this phone"
        }
        persist(context, backing, notes)
        return engine
      }

      // No KeyStore backing worked: fall back to a software key, stored sealed.
      val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA)
      // 2048 bits matches the 256-byte signature size that selfTest checks.
      kpg.initialize(2048)
      val keyPair = kpg.generateKeyPair()
      val software = SoftwareEngine(keyPair)
      // Here no backing is left, so create or reset fails instead of returning a key that cannot
      // sign.
      selfTest(software)?.let {
        throw IllegalStateException("software key self-test failed: $it")
      }
      // The sealed key is written before persist writes the backing file. If the process stops in
      // between, load finds no backing file, returns null, and a fresh key is provisioned.
      File(dir(context), SEALED_FILE).writeBytes(SecretBox().seal(keyPair.private.encoded))
      persist(context, KeyBacking.WRAPPED_SOFTWARE, notes)
      return software
    }

    private fun persist(context: Context, backing: KeyBacking, notes: List<String>) {
      dir(context).mkdirs()
      File(dir(context), BACKING_FILE).writeText(backing.name)
      File(dir(context), NOTES_FILE).writeText(notes.joinToString("\n"))
    }

    private fun deleteAll(context: Context) {
      val ks = keyStore()
      if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
      // A failure to delete the SecretBox state is ignored, so the files below are still removed.
      runCatching { SecretBox().delete() }
      File(dir(context), SEALED_FILE).delete()
      File(dir(context), BACKING_FILE).delete()
      File(dir(context), NOTES_FILE).delete()
    }

    /**
     * Signs a random token, verifies the signature and round-trips the public key. Returns what
     * failed, or null when everything passed.
     */
    private fun selfTest(engine: Engine): String? {
      val token = ByteArray(20).also { SecureRandom().nextBytes(it) }
      val sig = try {
        engine.sign(AuthToken(token))
      } catch (e: Exception) {
        return "sign: ${e.javaClass.simpleName}"
      }
      // A 2048-bit modulus gives 2048 / 8 = 256-byte signatures.
      if (sig.size != 256) return "signature is ${sig.size} bytes"

      if (!AdbSignature.verify(engine.publicKey, token, sig)) return "signature does not verify"

      // Round-trip the public key through the adb public-key struct.
      val line = AdbPublicKeyCodec.line(engine.publicKey)
      val parsed = try {
        AdbPublicKeyCodec.parseLine(line)
      } catch (e: Exception) {
        return "public key struct: ${e.message}"
      }
      // Only the modulus is compared. The fingerprint check below covers the encoded struct as a
      // whole.
      if (parsed.modulus != engine.publicKey.modulus) {
        return "public key struct does not round-trip"
      }
      if (AdbPublicKeyCodec.fingerprint(parsed) != AdbPublicKeyCodec.fingerprint(engine.publicKey)) {
        return "fingerprint mismatch"
      }
      return null
    }

    /** Best-effort; false when the provider cannot tell. */
    private fun insideSecureHardware(engine: KeystoreEngine): Boolean = try {
      // The key is fetched again by ALIAS rather than taken from the engine.
      val key = keyStore().getKey(ALIAS, null) as PrivateKey
      val info = KeyFactory.getInstance(key.algorithm, PROVIDER)
        .getKeySpec(key, KeyInfo::class.java)
      info.isInsideSecureHardware
    } catch (_: Exception) {
      false
    }
  }
}
