// A stand-in for the phone's Android Keystore, for tests and the start command (not part of the app):
// Robolectric has no "AndroidKeyStore" provider. This one keeps keys in memory, generates RSA key
// pairs and AES keys under the alias of the KeyGenParameterSpec it is given, signs NONEwithRSA, and
// behaves like a phone without StrongBox (a StrongBox request fails, the TEE pass succeeds).
package tv.garverio.stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureSpi
import java.security.KeyStoreSpi
import java.security.ProviderException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * After install registers the provider under the name "AndroidKeyStore", any lookup of that
 * KeyStore, of the RSA or AES generator, or of NONEwithRSA by that provider name reaches the
 * nested classes. Both generators read the alias from the spec by reflection and write into the
 * one shared entries map, which every Store instance reads. Signing is passed on to the JDK's
 * SunRsaSign provider.
 */
object StandInKeyStore {
    const val NAME = "AndroidKeyStore"
    private val entries = Collections.synchronizedMap(LinkedHashMap<String, Pair<Key, Certificate?>>())

    /** Registers the provider once per JVM; later calls only forget the keys. */
    fun install() {
        // Keys live only in this map and are dropped here, unlike the Android Keystore, which
        // keeps them across process restarts.
        entries.clear()
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    /** The alias and StrongBox request of a KeyGenParameterSpec, read without naming its class. */
    private fun spec(params: AlgorithmParameterSpec?): Pair<String, Boolean> {
        val p = requireNotNull(params) { "a KeyGenParameterSpec is required" }
        val alias = p.javaClass.getMethod("getKeystoreAlias").invoke(p) as String
        val strongBox = p.javaClass.getMethod("isStrongBoxBacked").invoke(p) as Boolean
        return alias to strongBox
    }

    class StandInProvider : Provider(NAME, "1.0", "stand-in Android Keystore") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
            put("Signature.NONEwithRSA", NoneWithRsa::class.java.name)
        }
    }

    /** The certificate a generated key pair is stored with: it only carries the public key. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException("stand-in certificate")
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException("stand-in certificate")
        override fun toString() = "KeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.second?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.second
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = key to chain?.firstOrNull()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in entries
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in entries
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.second == cert }?.key
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var strongBox = false
        private var bits = 2048
        override fun initialize(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val (a, s) = spec(params)
            alias = a
            strongBox = s
        }
        override fun generateKeyPair(): KeyPair {
            val a = requireNotNull(alias) { "not initialised with a KeyGenParameterSpec" }
            if (strongBox) throw strongBoxUnavailable()
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(bits) }.generateKeyPair()
            // In this stub the private key is an ordinary JDK key whose encoded bytes can be read,
            // while an Android Keystore private key gives no encoded form. The key size in the
            // spec is not read, so the key is 2048 bits unless initialize with a size came first.
            entries[a] = pair.private to KeyCertificate(pair.public)
            return pair
        }

        /** The platform's own exception where the sandbox has it, so the app's catch sees it. */
        private fun strongBoxUnavailable(): ProviderException = runCatching {
            Class.forName("android.security.keystore.StrongBoxUnavailableException", true, Thread.currentThread().contextClassLoader)
                .getConstructor(String::class.java).newInstance("no StrongBox on this phone") as ProviderException
        }.getOrElse { ProviderException("no StrongBox on this phone") }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { alias = spec(params).first }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineGenerateKey(): SecretKey {
            // This stub always makes 256-bit keys and ignores the key size in the spec, which the
            // Android Keystore uses.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey()
            entries[requireNotNull(alias)] = key to null
            return key
        }
    }

    /** Raw PKCS#1 v1.5 signing with the stored private key, done by the JDK's own provider. */
    class NoneWithRsa : SignatureSpi() {
        private val inner = Signature.getInstance("NONEwithRSA", "SunRsaSign")
        override fun engineInitVerify(publicKey: PublicKey) = inner.initVerify(publicKey)
        override fun engineInitSign(privateKey: PrivateKey) = inner.initSign(privateKey)
        override fun engineUpdate(b: Byte) = inner.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = inner.update(b, off, len)
        override fun engineSign(): ByteArray = inner.sign()
        override fun engineVerify(sigBytes: ByteArray): Boolean = inner.verify(sigBytes)
        @Deprecated("JCA legacy") override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
        @Deprecated("JCA legacy") override fun engineGetParameter(param: String?): Any? = null
    }
}
