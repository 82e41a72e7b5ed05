package tv.garverio.adb.wire

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

/**
 * adb's `android_pubkey` encoding of RSA-2048 public keys.
 *
 * The struct packs `len n0inv n rr exponent` little-endian, 524 bytes, with
 * `rr = (2^2048)^2 mod n` and `n0inv = -n^-1 mod 2^32`. The line form is the
 * base64 of that struct, a space and a comment.
 */
object AdbPublicKeyCodec {

    /** Number of 32-bit words in the modulus and in rr. */
    private const val WORDS = 64
    /**
     * WORDS * 32 = 64 * 32 = 2048.
     */
    const val KEY_BITS = 2048

    /** 4 + 4 + 256 + 256 + 4. */
    const val STRUCT_BYTES = 4 + 4 + WORDS * 4 + WORDS * 4 + 4

    const val COMMENT = "cleanyourtv"

    fun encode(key: RSAPublicKey): ByteArray {
        // Exactly 2048 bits means the modulus fills all 64 words with the top bit set.
        require(key.modulus.bitLength() == KEY_BITS) { "adb keys are RSA-2048" }

        val radix = BigInteger.ONE.shiftLeft(32)
        var n = key.modulus

        // r holds the rr field, (2^2048)^2 mod n. decode recomputes it and compares.
        val r = BigInteger.ONE.shiftLeft(KEY_BITS).modPow(BigInteger.TWO, n)
        // modInverse needs an odd n and throws ArithmeticException otherwise. For example, n mod
        // 2^32 = 3 has inverse 0xAAAAAAAB, and the negation's low 32 bits are 0x55555555.
        val n0inv = n.mod(radix).modInverse(radix).negate()

        val modulus = IntArray(WORDS)
        val rrWords = IntArray(WORDS)
        // Least-significant word first.
        var rem = r
        for (i in 0 until WORDS) {
            // Each pass peels the low 32 bits off both rr and the modulus. toInt keeps those bits,
            // so words of 2^31 or more are stored as negative ints.
            var d = rem.divideAndRemainder(radix)
            rem = d[0]
            rrWords[i] = d[1].toInt()

            d = n.divideAndRemainder(radix)
            n = d[0]
            modulus[i] = d[1].toInt()
        }

        val buf = ByteBuffer.allocate(STRUCT_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(WORDS)
        buf.putInt(n0inv.toInt())
        modulus.forEach { buf.putInt(it) }
        rrWords.forEach { buf.putInt(it) }
        // decode accepts only 3 or 65537 here.
        buf.putInt(key.publicExponent.toInt())

        return buf.array()
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun decode(struct: ByteArray): RSAPublicKey {
        require(struct.size == STRUCT_BYTES) {
            "adb public key struct is $STRUCT_BYTES bytes, got ${struct.size}"
        }

        val buf = ByteBuffer.wrap(struct).order(ByteOrder.LITTLE_ENDIAN)

        // The len field holds the word count, not a byte count.
        require(buf.int == WORDS) { "adb public key is not $KEY_BITS bits" }

        val n0inv = buf.int

        // Words are read as unsigned.
        var modulus = BigInteger.ZERO
        for (i in 0 until WORDS) {
            // Word i lands at bit 32 * i, so the first word read is the least significant.
            modulus = modulus.or(BigInteger.valueOf(buf.int.toLong() and 0xFFFF_FFFFL).shiftLeft(32 * i))
        }
        var rr = BigInteger.ZERO
        for (i in 0 until WORDS) {
            rr = rr.or(BigInteger.valueOf(buf.int.toLong() and 0xFFFF_FFFFL).shiftLeft(32 * i))
        }

        val exponent = buf.int

        // An even modulus is rejected here, before modInverse below would throw
        // ArithmeticException instead.
        require(modulus.bitLength() == KEY_BITS && modulus.testBit(0)) { "adb public key modulus is malformed" }
        require(exponent == 3 || exponent == 65537) { "adb public key exponent is malformed" }

        // n0inv and rr are derived from the modulus, so both must match it.
        val radix = BigInteger.ONE.shiftLeft(32)
        // Compared through toInt, so the negative BigInteger and the stored int match bit for bit.
        require(modulus.mod(radix).modInverse(radix).negate().toInt() == n0inv) {
            "adb public key n0inv does not match"
        }
        require(BigInteger.ONE.shiftLeft(KEY_BITS).modPow(BigInteger.TWO, modulus) == rr) {
            "adb public key rr does not match"
        }

        return KeyFactory.getInstance("RSA")
            .generatePublic(RSAPublicKeySpec(modulus, BigInteger.valueOf(exponent.toLong())))
            as RSAPublicKey
    }

    /** Base64 of the struct, a space, then [comment]. */
    fun line(key: RSAPublicKey, comment: String = COMMENT): String {
        return Base64.getEncoder().encodeToString(encode(key)) + " " + comment
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun parseLine(line: String): RSAPublicKey {
        // Cap the base64 part before decoding it.
        val b64 = line
            .trimEnd('\u0000', '\n', '\r')
            .substringBefore(' ')

        // The 524-byte struct encodes to 700 base64 characters. Anything over 1024 is refused
        // before decoding.
        require(b64.length <= 1024) { "adb public key line too long" }

        // Invalid base64 throws IllegalArgumentException, and decode then demands exactly 524
        // bytes.
        return decode(Base64.getDecoder().decode(b64))
    }

    /** Colon-separated uppercase hex MD5 of the encoded struct. */
    fun fingerprint(key: RSAPublicKey): String =
        MessageDigest.getInstance("MD5").digest(encode(key))
            .joinToString(":") { "%02X".format(it) }
}
