/*
 * Parses the key list: checks the schema and sequence, reads the generation time, then walks up to
 * 32 key entries. Each entry's id is checked against its parsed key, and the entries are sorted
 * into active keys and revoked ids. The root key supplied by the caller is forbidden as an entry,
 * and at least one active key must remain. No signature is verified here.
 */
package tv.garverio.core.trust

import java.util.ArrayList
import java.util.LinkedHashSet

/** The key list document: which signing keys are active and which are revoked. */
data class KeysFile(
    val sequence: Long,
    val generatedAtMs: Long,
    val keys: KeySet,
) {
    companion object {
        const val SCHEMA = 1L
        const val MAX_BYTES = 64 * 1024
        const val MAX_KEYS = 32

        private val KEY_ID = Regex("^[0-9A-F]{16}$")
        private val KEY_LINE =
            Regex("^[A-Za-z0-9+/]{56}$")

        /** Parse and check the structure. Signatures are left to the caller. */
        fun parse(bytes: ByteArray, root: MinisignKey): KeysFile {
            val o = IndexJson.parseObject(bytes, MAX_BYTES)
            // The schema range starts at 0, so a negative value fails as out of range rather than
            // as unsupported.
            if (IndexJson.long(o, "schema", 0..Long.MAX_VALUE) != SCHEMA) {
                throw IndexFormatException("keys: unsupported schema")
            }
            val sequence = IndexJson.long(o, "sequence", 1..Long.MAX_VALUE)
            val generated = IndexJson.instantMs(o, "generated")

            val active = ArrayList<MinisignKey>()
            val revoked = ArrayList<ByteArray>()
            // Holds the declared ids already seen, so a repeated id fails even if the two statuses
            // differ.
            val seen = LinkedHashSet<String>()
            for ((i, el) in IndexJson.arr(o, "keys", MAX_KEYS).withIndex()) {
                val k = IndexJson.asObject(el, "keys[$i]")
                val id = IndexJson.str(k, "id", 16, KEY_ID)
                val key = try {
                    Ed25519Minisign.parsePublicKey(IndexJson.str(k, "public_key", 56, KEY_LINE))
                } catch (e: IllegalArgumentException) {
                    throw IndexFormatException("keys[$i]: ${e.message}")
                }
                // The declared id must equal the id derived from the parsed key, so an entry
                // cannot label one key with another key's id.
                if (Ed25519Minisign.keyIdHex(key.id) != id) {
                    throw IndexFormatException("keys[$i]: id does not match the key")
                }
                if (!seen.add(id)) throw IndexFormatException("keys[$i]: duplicate id")
                if (key.id.contentEquals(root.id)) {
                    throw IndexFormatException("keys[$i]: the root key cannot sign the index")
                }
                when (IndexJson.str(k, "status", 10)) {
                    "active" -> active.add(key)
                    "revoked" -> revoked.add(key.id)
                    else -> throw IndexFormatException("keys[$i]: status must be active or revoked")
                }
            }
            if (active.isEmpty()) throw IndexFormatException("keys: no active key")
            return KeysFile(sequence, generated, KeySet(root, active, revoked))
        }

        /** The sequence a document claims, without crypto or full parsing. */
        fun peekSequence(bytes: ByteArray): Long? = try {
            // Any format failure, including an oversized document or a missing sequence, yields
            // null instead of throwing.
            IndexJson.long(IndexJson.parseObject(bytes, MAX_BYTES), "sequence", 1..Long.MAX_VALUE)
        } catch (e: IndexFormatException) {
            null
        }
    }
}
