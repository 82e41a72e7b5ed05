package tv.garverio.core.trust

import java.util.Base64
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * The pure-JVM [Minisign] implementation: Ed25519 verification and
 * BLAKE2b-512 via BouncyCastle.
 *
 * Verification order is exact: prefix/size/field validation with precise
 * messages → key-id selection → Ed25519 on the payload (raw bytes, or their
 * BLAKE2b-512 digest when prehashed) → Ed25519 on sig‖trustedComment with the
 * global signature → only then [VerifyOutcome.Ok].
 *
 * File-format size caps are enforced (4 KiB signature file, 1 KiB key file and
 * trusted comment).
 */
object Ed25519Minisign : Minisign {
    /** Cap on a signature file's bytes. */
    const val MAX_SIGNATURE_BYTES = 4 * 1024

    /** Cap on the trusted-comment line. */
    const val MAX_TRUSTED_COMMENT_BYTES = 1024

    /** Cap on a `minisign.pub` key file. */
    const val MAX_KEY_FILE_BYTES = 1024

    override fun verify(data: ByteArray, signature: ByteArray, keys: List<MinisignKey>): VerifyOutcome {
        val sig = try {
            parseSignature(signature)
        } catch (exc: IllegalArgumentException) {
            return VerifyOutcome.Fail("unreadable signature: ${exc.message}")
        }
        val key = keys.firstOrNull { it.id.contentEquals(sig.keyId) }
            ?: return VerifyOutcome.Fail(
                "key id mismatch: signature is for key ${keyIdHex(sig.keyId)}",
            )
        if (key.publicKey.size != 32) {
            return VerifyOutcome.Fail("public key is ${key.publicKey.size} bytes")
        }
        val message = if (sig.prehashed) blake2b512(data) else data
        if (!ed25519Verify(key.publicKey, sig.signature, message)) {
            return VerifyOutcome.Fail("signature does not verify")
        }
        val global = sig.signature + sig.trustedComment.toByteArray(Charsets.UTF_8)
        if (!ed25519Verify(key.publicKey, sig.globalSignature, global)) {
            return VerifyOutcome.Fail("global signature (trusted comment) does not verify")
        }
        return VerifyOutcome.Ok(sig.trustedComment)
    }

    /**
     * Parse a `minisign.pub` file: the first non-empty line that is not the
     * untrusted comment is the base64 of `"Ed"` ‖ keyId(8) ‖ pk(32). Throws
     * [IllegalArgumentException] on any malformed shape. Only `"Ed"` keys.
     */
    fun parsePublicKey(text: String): MinisignKey {
        require(text.length <= MAX_KEY_FILE_BYTES) { "public key file too large" }
        val line = text.lines()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith("untrusted comment:") }
            ?: throw IllegalArgumentException("no key line")
        val raw = decode(line)
        require(raw.size == 2 + 8 + 32) { "public key is ${raw.size} bytes, expected 42" }
        require(raw[0] == 'E'.code.toByte() && raw[1] == 'd'.code.toByte()) { "unknown key algorithm" }
        return MinisignKey(id = raw.copyOfRange(2, 10), publicKey = raw.copyOfRange(10, 42))
    }

    /** A parsed `.minisig` file. */
    class Signature(
        val prehashed: Boolean,
        val keyId: ByteArray,
        val signature: ByteArray,
        val trustedComment: String,
        val globalSignature: ByteArray,
    )

    /**
     * Parse a `.minisig` file: untrusted-comment line, base64 block
     * (`"Ed"`/`"ED"` ‖ keyId(8) ‖ sig(64)), trusted-comment line, base64 global
     * signature. Bounded by [MAX_SIGNATURE_BYTES]; throws
     * [IllegalArgumentException] on any malformed shape.
     */
    fun parseSignature(bytes: ByteArray): Signature {
        require(bytes.size <= MAX_SIGNATURE_BYTES) { "signature file too large" }
        val lines = String(bytes, Charsets.UTF_8)
            .split('\n').map { it.trimEnd('\r') }.filter { it.isNotBlank() }
        require(lines.size == 4) { "signature file needs exactly 4 lines, has ${lines.size}" }
        require(lines[0].startsWith("untrusted comment:")) { "line 1 must be the untrusted comment" }
        require(lines[2].startsWith("trusted comment: ")) { "line 3 must be the trusted comment" }

        val raw = decode(lines[1])
        require(raw.size == 2 + 8 + 64) { "signature block is ${raw.size} bytes, expected 74" }
        val prehashed = when {
            raw[0] == 'E'.code.toByte() && raw[1] == 'D'.code.toByte() -> true
            raw[0] == 'E'.code.toByte() && raw[1] == 'd'.code.toByte() -> false
            else -> throw IllegalArgumentException("unknown signature algorithm")
        }
        val global = decode(lines[3])
        require(global.size == 64) { "global signature is ${global.size} bytes, expected 64" }
        val trusted = lines[2].removePrefix("trusted comment: ")
        require(trusted.toByteArray(Charsets.UTF_8).size <= MAX_TRUSTED_COMMENT_BYTES) {
            "trusted comment too long"
        }
        return Signature(
            prehashed = prehashed,
            keyId = raw.copyOfRange(2, 10),
            signature = raw.copyOfRange(10, 74),
            trustedComment = trusted,
            globalSignature = global,
        )
    }

    /** Hex of a key id, byte-reversed from its wire order. */
    fun keyIdHex(id: ByteArray): String =
        id.reversedArray().joinToString("") { "".format(it) }

    /** Inverse of [keyIdHex]: parse hex chars into the wire-order key id. */
    fun keyIdFromHex(hex: String): ByteArray {
        require(hex.matches(Regex(""))) { "key id must be 16 hex characters" }
        val bytes = hex.chunked(2).map { it.toInt(16).toByte() }
        return bytes.reversed().toByteArray()
    }

    /** BLAKE2b-512 of [data], the digest used for prehashed signatures. */
    @Suppress("MemberVisibilityCanBePrivate")
    fun blake2b512(data: ByteArray): ByteArray {
        val d = Blake2bDigest(512)
        d.update(data, 0, data.size)
        val out = ByteArray(64)
        d.doFinal(out, 0)
        return out
    }

    private fun ed25519Verify(pk: ByteArray, sig: ByteArray, msg: ByteArray): Boolean {
        if (pk.size != 32 || sig.size != 64) return false
        return try {
            Ed25519.verify(sig, 0, pk, 0, msg, 0, msg.size)
        } catch (_: RuntimeException) {
            // Errors while verifying count as verification failures.
            false
        }
    }

    private fun decode(s: String): ByteArray = try {
        Base64.getDecoder().decode(s.trim())
    } catch (_: IllegalArgumentException) {
        throw IllegalArgumentException("")
    }
}
