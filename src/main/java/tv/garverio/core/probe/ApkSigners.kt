/*
 * Hashes an APK's signing certificate: certificate finds the ZIP end-of-central-directory record,
 * steps back from the central directory start to the signing block, collects its ID-value pairs
 * and takes the first v2 certificate, refusing a differing v3 one. Structural checks return null,
 * and require failures in the slicing helpers throw, which signerSha256 turns into null.
 */
package tv.garverio.core.probe

import tv.garverio.core.model.Sha256
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

// -- 签名 ------------------------------------------------------------------
/** Reads the signer certificate of an APK from its v2/v3 signing block. */
object ApkSigners {
    fun signerSha256(apk: ByteArray): Sha256? = try {
        certificate(apk)?.let { der ->
            val digest = MessageDigest.getInstance("SHA-256").digest(der)
            // Two lowercase hex digits per byte give a 64-character string.
            Sha256(digest.joinToString("") { "%02x".format(it) })
        }
    } catch (e: RuntimeException) {
        null
    }

    private const val V2_BLOCK_ID = 0x7109871a
    private const val V3_BLOCK_ID = 0xf05368c0.toInt()
    private const val EOCD_MAGIC = 0x06054b50
    private val SIG_BLOCK_MAGIC = "APK Sig Block 42".toByteArray(Charsets.US_ASCII)

    /**
     * The DER of the first certificate of the first signer inside the v2 block (v3 cross-checked
     * when present), or null when the signature block is missing or structurally inconsistent.
     */
    internal fun certificate(apk: ByteArray): ByteArray? {
        val b = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN)
        val eocd = findEocd(b) ?: return null
        // Unsigned 32-bit offset read at EOCD offset 16, masked so values above 2^31 stay
        // positive.
        val cdStart = b.getInt(eocd + 16).toLong() and 0xFFFF_FFFFL
        if (cdStart < 32 || cdStart > eocd) return null // room for footer + block size + magic
        // The 16-byte magic ends where the central directory starts, and the 8-byte block size
        // sits just before it.
        val footerEnd = (cdStart - 16).toInt()
        if (!java.util.Arrays.equals(apk.copyOfRange(footerEnd, footerEnd + 16), SIG_BLOCK_MAGIC)) return null
        val blockSize = b.getLong(footerEnd - 8)
        // The size excludes its own leading 8-byte copy: size 100 with the directory at 1000 puts
        // the block at 892, whose first long must also read 100.
        val blockStart = cdStart - blockSize - 8
        if (blockSize < 24 || blockStart < 0 || b.getLong(blockStart.toInt()) != blockSize) return null
        val pairs = HashMap<Int, ByteBuffer>()
        var p = blockStart.toInt() + 8
        val pairsEnd = footerEnd - 8
        while (p < pairsEnd) {
            if (pairsEnd - p < 12) return null
            val pairLen = b.getLong(p)
            // A pair is an 8-byte length, then a 4-byte ID and a value that the length also
            // counts, and it must end before the footer.
            if (pairLen < 4 || pairLen > pairsEnd - p - 8) return null
            val id = b.getInt(p + 8)
            pairs.putIfAbsent(id, slice(b, p + 12, (pairLen - 4).toInt()))
            p += pairLen.toInt() + 8
        }
        val v2 = pairs[V2_BLOCK_ID] ?: return null
        val v2Cert = firstCertificate(v2)
        val v3 = pairs[V3_BLOCK_ID]?.let(::firstCertificate)
        // If a v3 block's first certificate differs from v2's, no certificate is returned.
        if (v3 != null && !v3.contentEquals(v2Cert)) return null
        return v2Cert
    }

    // v2/v3 block grammar: size-prefixed sequence (signers) → one (signer) → size-prefixed
    // (signed data) → size-prefixed (digests), size-prefixed (certificates) → first cert.
    private fun firstCertificate(block: ByteBuffer): ByteArray {
        val b = block.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val signers = prefixed(b)
        val signer = prefixed(signers)
        val signedData = prefixed(signer)
        prefixed(signedData) // digests
        val certificates = prefixed(signedData)
        return prefixed(certificates).let { ByteArray(it.remaining()).also(it::get) }
    }

    private fun findEocd(b: ByteBuffer): Int? {
        // The 22-byte record may be followed by a comment of up to 65535 bytes, so the scan runs
        // backwards over that range.
        val start = b.capacity() - 22
        if (start < 0) return null
        val low = maxOf(0, start - 0xFFFF)
        var i = start
        while (i >= low) {
            if (b.getInt(i) == EOCD_MAGIC) {
                val commentLen = b.getShort(i + 20).toInt() and 0xFFFF
                // A match is taken only when its comment length reaches exactly the end of the
                // buffer.
                if (commentLen == b.capacity() - i - 22) return i
            }
            i--
        }
        return null
    }

    private fun slice(b: ByteBuffer, at: Int, len: Int): ByteBuffer {
        require(at >= 0 && len >= 0 && at.toLong() + len <= b.capacity())
        return b.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            .also { it.position(at).limit(at + len) }
            .slice().order(ByteOrder.LITTLE_ENDIAN)
    }

    private fun prefixed(b: ByteBuffer): ByteBuffer {
        require(b.remaining() >= 4)
        val len = b.getInt()
        require(len in 0..b.remaining())
        return slice(b, b.position(), len).also { b.position(b.position() + len) }
    }
}
