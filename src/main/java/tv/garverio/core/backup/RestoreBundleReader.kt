/*
 * Checks a restore zip in stages and returns a ReadBundle only when every stage passes; any
 * failure throws RestoreBundleException through fail. Entries are first streamed into memory under
 * per-entry and total size caps, and then the required names are checked. Next the manifest's
 * schema, kind and entry list are parsed, and each stored entry is matched by size and SHA-256
 * against that list in both directions. Only then are the snapshot and changes decoded, and the
 * snapshot's TV id must equal the manifest's.
 */
package tv.garverio.core.backup

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

import tv.garverio.core.model.TvId
import tv.garverio.core.store.SnapshotCodec

/** Opens a restore zip this tool wrote, nothing else: exact entries, sizes and hashes, snapshot for the same TV. */
object RestoreBundleReader {

    private val json = Json

    fun read(input: InputStream): ReadBundle {
        val files = LinkedHashMap<String, ByteArray>()
        var total = 0L
        ZipInputStream(input).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                val name = entry.name
                // The launcher/ folder entry is the only folder allowed, and folders are never
                // stored in files.
                if (entry.isDirectory) {
                    if (name != "launcher/") fail("unexpected folder $name")
                    continue
                }
                if (name !in RestoreBundle.ENTRIES) fail("unexpected entry ${name.take(80)}")
                if (name in files) fail("entry $name appears twice")
                // readCapped stops soon after the 8 MiB cap, so an oversized entry fails without
                // being buffered in full.
                val bytes = readCapped(zin, RestoreBundle.MAX_ENTRY_BYTES) ?: fail("entry $name is too large")
                total += bytes.size
                // The total counts stored bytes of regular entries: four entries of exactly 8 MiB
                // make 32 MiB and pass, and one more byte fails.
                if (total > RestoreBundle.MAX_TOTAL_BYTES) fail("the zip is too large")
                files[name] = bytes
            }
        }
        for (name in RestoreBundle.REQUIRED) {
            if (name !in files) fail("$name is missing")
        }

        val manifest = try {
            json.parseToJsonElement(files.getValue(RestoreBundle.MANIFEST).decodeToString()).jsonObject
        } catch (e: Exception) {
            fail("manifest.json is not JSON")
        }
        val listed = LinkedHashMap<String, Pair<Long, String>>()
        try {
            if (manifest["schema"]?.jsonPrimitive?.int != RestoreBundle.SCHEMA) fail("manifest schema is not ${RestoreBundle.SCHEMA}")
            if (manifest["kind"]?.jsonPrimitive?.content != RestoreBundle.KIND) fail("not a Clean Your TV restore zip")
            for (e in manifest.getValue("entries").jsonArray) {
                val o = e.jsonObject
                val name = o.getValue("name").jsonPrimitive.content
                if (listed.put(name, o.getValue("size").jsonPrimitive.long to o.getValue("sha256").jsonPrimitive.content) != null) {
                    fail("manifest.json lists ${name.take(80)} twice")
                }
            }
        } catch (e: RestoreBundleException) {
            // Rethrown so the specific failures above keep their own message instead of becoming
            // "malformed".
            throw e
        } catch (e: Exception) {
            fail("manifest.json is malformed")
        }
        // The manifest does not list itself; every other stored entry must be listed with an equal
        // size and hex SHA-256.
        for ((name, bytes) in files) {
            if (name == RestoreBundle.MANIFEST) continue
            val (size, sha) = listed[name] ?: fail("$name is not in the manifest")
            if (size != bytes.size.toLong() || sha != RestoreBundle.sha256(bytes).value) {
                fail("$name does not match the manifest")
            }
        }
        // This is the reverse check, so a listed name with no stored entry also fails.
        for (name in listed.keys) {
            if (name !in files) fail("$name is in the manifest but not in the zip")
        }

        val tvId = try {
            TvId(manifest.getValue("tvId").jsonPrimitive.content)
        } catch (e: Exception) {
            fail("manifest tvId is malformed")
        }

        val baseline = try {
            SnapshotCodec.decode(files.getValue(RestoreBundle.SNAPSHOT))
        } catch (e: Exception) {
            fail("snapshot.json does not load: ${e.message?.take(120)}")
        }
        // This ties the snapshot to the TV named in the manifest, which is already checked against
        // the hashes.
        if (baseline.tvId != tvId) fail("snapshot.json is for another TV")

        val changes = try {
            ChangeJson.decode(files.getValue(RestoreBundle.CHANGES))
        } catch (e: Exception) {
            fail("changes.json does not load: ${e.message?.take(120)}")
        }

        // Missing optional fields default to blank or 0L, but a present value that is not a
        // primitive still fails as malformed.
        return ReadBundle(
            tvId = tvId,
            model = try { manifest["model"]?.jsonPrimitive?.content ?: "" } catch (e: Exception) { fail("manifest.json is malformed") },
            appVersion = try { manifest["appVersion"]?.jsonPrimitive?.content ?: "" } catch (e: Exception) { fail("manifest.json is malformed") },
            createdAtMs = try { manifest["createdAtMs"]?.jsonPrimitive?.long ?: 0L } catch (e: Exception) { fail("manifest.json is malformed") },
            baseline = baseline,
            changes = changes,
            entries = files,
        )
    }

    /** The entry's bytes, or null once they pass [cap]. */
    private fun readCapped(input: InputStream, cap: Long): ByteArray? {
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(chunk)
            if (n < 0) return out.toByteArray()
            out.write(chunk, 0, n)
            // The cap is checked after each write, so up to one 16 KiB chunk past the cap may be
            // buffered before null is returned.
            if (out.size() > cap) return null
        }
    }

    private fun fail(why: String): Nothing = throw RestoreBundleException(why)
}
