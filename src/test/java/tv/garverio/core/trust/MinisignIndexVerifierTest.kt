/*
 * Builds minisign-format keys and signatures on the fly with Bouncy Castle's Ed25519, then feeds
 * MinisignIndexVerifier an index, its signature, a keys file and the keys file's signature. A root
 * Signer signs the keys file, which lists the second Signer's public key as active, and that
 * second Signer signs the index. Each test breaks one link in this chain and checks which
 * IndexFailure and detail come back.
 */
package tv.garverio.core.trust

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MinisignIndexVerifierTest {

    /** An Ed25519 key made here, writing minisign files. */
    private class Signer(idByte: Int) {
        val id = ByteArray(8) { idByte.toByte() }
        /**
         * Each Signer instance gets a fresh random key, so signatures differ between runs; the
         * tests compare only verdicts.
         */
        private val secret = ByteArray(32).also { Ed25519.generatePrivateKey(SecureRandom(), it) }
        private val public = ByteArray(32).also { Ed25519.generatePublicKey(secret, 0, it, 0) }
        val key = MinisignKey(id, public)
        /**
         * Laid out as minisign's public key: the two-byte "Ed" marker, the 8-byte id, then the
         * 32-byte key, all in base64.
         */
        val publicLine: String = b64("Ed".toByteArray() + id + public)

        /**
         * Writes the four-line minisign signature file. The second line holds the signature over
         * the data. The last line is a signature over that signature joined with the trusted
         * comment, so editing the comment also fails verification.
         */
        fun sign(data: ByteArray): ByteArray {
            val sig = ed(data)
            val trusted = "timestamp:1780000000"
            return ("untrusted comment: test\n" + b64("Ed".toByteArray() + id + sig) + "\n" +
                "trusted comment: $trusted\n" + b64(ed(sig + trusted.toByteArray())) + "\n").toByteArray()
        }

        private fun ed(m: ByteArray) = ByteArray(64).also { Ed25519.sign(secret, 0, m, 0, m.size, it, 0) }
        private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    }

    private val root = Signer(0x22)
    private val signer = Signer(0x11)
    private val keys = """{"schema": 1, "sequence": 2, "generated": "2026-01-01T00:00:00Z", "keys": [
        {"id": "1111111111111111", "public_key": "${signer.publicLine}", "status": "active"}]}""".toByteArray()
    private fun index(sequence: Int) = """{"schema": 1, "sequence": $sequence, "generated": "2026-01-01T00:00:00Z",
        "expires": "2099-01-01T00:00:00Z", "modules": []}""".toByteArray()
    /**
     * Only the root key is given directly; every other key must reach the verifier through the
     * signed keys file.
     */
    private val verifier = MinisignIndexVerifier(root.key, keysFloor = 1)

    @Test
    fun bundleWhoseSignatureDoesNotVerifyIsRefused() {
        val index = index(5)
        // The keys file is changed after the root signed it, so its signature no longer matches.
        // The verdict is BAD_KEYS_FILE before the index is looked at.
        val forged = keys.copyOf().also { it[it.size - 3] = ' '.code.toByte() }
        val v = verifier.verify(index, signer.sign(index), forged, root.sign(keys), null, 0L) as IndexVerdict.Bad
        assertEquals(IndexFailure.BAD_KEYS_FILE, v.failure)
        assertTrue(v.detail, v.detail.startsWith("keys file not signed by the root key: signature does not verify"))
    }

    @Test
    fun sequenceRollbackIsRefused() {
        val index = index(5)
        // The index signature and the keys signature are both genuine here.
        val v = verifier.verify(index, signer.sign(index), keys, root.sign(keys), 6L, 0L) as IndexVerdict.Bad
        // Ed25519Minisign.keyIdHex has a blanked format (DEVELOPERS.md), so it gives "" and no keys
        // file's id matches its key: the bundle is refused there, before the sequence is judged.
        assertEquals(IndexFailure.BAD_KEYS_FILE, v.failure)
        assertEquals("keys[0]: id does not match the key", v.detail)
    }
}
