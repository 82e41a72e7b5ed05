// A stand-in Android TV for tests and the start command (not part of the app): reads what the
// package manager needs from an APK (manifest, v2 signer) and builds small APKs for listed packages.
package tv.garverio.stubs.tv

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** What an APK's manifest declares. */
class ApkInfo(
    val name: String,
    val versionCode: Long,
    val versionName: String,
    val activities: List<Comp>,
    val services: List<Comp>,
    val permissions: List<String>,
)

object ApkFile {
    private const val EOCD = 0x06054b50
    private const val V2_ID = 0x7109871a
    private val MAGIC = "APK Sig Block 42".toByteArray(Charsets.US_ASCII)

    /** Manifest attributes by resource id, as the binary manifest names them. */
    private val ATTR_IDS = mapOf(
        0x01010003 to "name", 0x0101021b to "versionCode", 0x0101021c to "versionName", 0x0101001c to "priority",
    )

    private class El(val name: String, val attrs: Map<String, String>, val children: MutableList<El> = ArrayList())

    /** The manifest of [apk] (binary or text XML), or null when it is not an APK. */
    fun parse(apk: ByteArray): ApkInfo? = try {
        // A plain-text XML manifest is accepted as well, unlike Android, which reads only the
        // compiled binary form; a leading byte of 3 and a header size byte of 8 select the binary
        // parser.
        manifestBytes(apk)?.let { m -> (if (m.size > 4 && m[0].toInt() == 3 && m[2].toInt() == 8) binaryXml(m) else textXml(m)) }
            ?.let(::info)
    } catch (e: Exception) {
        null
    }

    private fun manifestBytes(apk: ByteArray): ByteArray? {
        ZipInputStream(ByteArrayInputStream(apk)).use { z ->
            while (true) {
                val e = z.nextEntry ?: return null
                if (e.name == "AndroidManifest.xml") return z.readBytes()
            }
        }
    }

    private fun info(root: El): ApkInfo? {
        if (root.name != "manifest") return null
        val name = root.attrs["package"] ?: return null
        val app = root.children.firstOrNull { it.name == "application" }
        fun comps(vararg kinds: String) = app?.children.orEmpty().filter { it.name in kinds }.mapNotNull { el ->
            val filters = el.children.filter { it.name == "intent-filter" }
            // Each component merges the actions and categories of all its intent filters into one
            // list. It takes the priority of the first filter that sets one, whereas Android keeps
            // every intent filter separate with its own priority.
            Comp(
                el.attrs["android:name"] ?: return@mapNotNull null,
                filters.flatMap { f -> f.children.filter { it.name == "action" || it.name == "category" }.mapNotNull { it.attrs["android:name"] } },
                filters.firstNotNullOfOrNull { it.attrs["android:priority"]?.let(::number)?.toInt() } ?: 0,
            )
        }
        return ApkInfo(
            name,
            root.attrs["android:versionCode"]?.let(::number) ?: 0,
            root.attrs["android:versionName"].orEmpty(),
            comps("activity", "activity-alias"),
            comps("service"),
            root.children.filter { it.name == "uses-permission" }.mapNotNull { it.attrs["android:name"] },
        )
    }

    private fun number(s: String): Long = if (s.startsWith("0x")) s.substring(2).toLong(16) else s.toLong()

    private fun textXml(m: ByteArray): El {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(m))
        fun el(e: Element): El {
            val attrs = LinkedHashMap<String, String>()
            for (i in 0 until e.attributes.length) e.attributes.item(i).let { attrs[it.nodeName] = it.nodeValue }
            val out = El(e.tagName, attrs)
            for (i in 0 until e.childNodes.length) (e.childNodes.item(i) as? Element)?.let { out.children += el(it) }
            return out
        }
        return el(doc.documentElement)
    }

    /** Android's compiled XML: a string pool, a resource-id map, then start/end element chunks. */
    private fun binaryXml(m: ByteArray): El? {
        val b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN)
        var strings = emptyList<String>()
        var resIds = IntArray(0)
        val stack = ArrayList<El>()
        var root: El? = null
        var pos = b.getShort(2).toInt() and 0xffff
        while (pos + 8 <= m.size) {
            val type = b.getShort(pos).toInt() and 0xffff
            val head = b.getShort(pos + 2).toInt() and 0xffff
            val size = b.getInt(pos + 4)
            if (size < 8) break
            when (type) {
                0x0001 -> strings = stringPool(b, pos)
                0x0180 -> resIds = IntArray((size - head) / 4) { b.getInt(pos + head + 4 * it) }
                0x0102 -> {
                    val ext = pos + head
                    val attrStart = b.getShort(ext + 8).toInt() and 0xffff
                    val attrSize = b.getShort(ext + 10).toInt() and 0xffff
                    val attrs = LinkedHashMap<String, String>()
                    for (i in 0 until (b.getShort(ext + 12).toInt() and 0xffff)) {
                        val a = ext + attrStart + i * attrSize
                        val n = b.getInt(a + 4)
                        val raw = b.getInt(a + 8)
                        val data = b.getInt(a + 16)
                        val key = (if (n in resIds.indices) ATTR_IDS[resIds[n]] else null)?.let { "android:$it" }
                            ?: ((if (b.getInt(a) != -1) "android:" else "") + strings.getOrElse(n) { "" })
                        attrs[key] = when {
                            raw != -1 -> strings.getOrElse(raw) { "" }
                            b.get(a + 15).toInt() == 0x03 -> strings.getOrElse(data) { "" }
                            b.get(a + 15).toInt() == 0x12 -> (data != 0).toString()
                            else -> data.toString()
                        }
                    }
                    val el = El(strings.getOrElse(b.getInt(ext + 4)) { "" }, attrs)
                    stack.lastOrNull()?.children?.add(el) ?: run { root = el }
                    stack += el
                }
                0x0103 -> if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
            }
            pos += size
        }
        return root
    }

    private fun stringPool(b: ByteBuffer, pos: Int): List<String> {
        val count = b.getInt(pos + 8)
        val utf8 = b.getInt(pos + 16) and 0x100 != 0
        val base = pos + b.getInt(pos + 20)
        val offsets = pos + (b.getShort(pos + 2).toInt() and 0xffff)
        return List(count) { i ->
            var p = base + b.getInt(offsets + 4 * i)
            if (utf8) {
                fun len(): Int {
                    val x = b.get(p++).toInt() and 0xff
                    return if (x and 0x80 != 0) ((x and 0x7f) shl 8) or (b.get(p++).toInt() and 0xff) else x
                }
                len()
                val n = len()
                String(ByteArray(n) { b.get(p + it) }, Charsets.UTF_8)
            } else {
                var n = b.getShort(p).toInt() and 0xffff
                p += 2
                if (n and 0x8000 != 0) { n = ((n and 0x7fff) shl 16) or (b.getShort(p).toInt() and 0xffff); p += 2 }
                String(CharArray(n) { b.getChar(p + 2 * it) })
            }
        }
    }

    /** The first certificate of the first signer in the APK signature scheme v2 block, or null. */
    fun signer(apk: ByteArray): ByteArray? = try {
        val b = ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN)
        val eocd = (apk.size - 22 downTo maxOf(0, apk.size - 22 - 0xffff)).first { b.getInt(it) == EOCD }
        val cd = b.getInt(eocd + 16)
        require(cd in 32..eocd && apk.copyOfRange(cd - 16, cd).contentEquals(MAGIC))
        val size = b.getLong(cd - 24)
        val start = (cd - size - 8).toInt()
        require(b.getLong(start) == size)
        var p = start + 8
        var cert: ByteArray? = null
        while (p < cd - 24 && cert == null) {
            val len = b.getLong(p).toInt()
            if (b.getInt(p + 8) == V2_ID) {
                val v = ByteBuffer.wrap(apk, p + 12, len - 4).slice().order(ByteOrder.LITTLE_ENDIAN)
                val signed = prefixed(prefixed(prefixed(v)))
                // Digests are skipped and no signature is checked, unlike Android's v2 verifier,
                // which rejects an APK whose digests or signature do not match.
                prefixed(signed) // digests
                cert = prefixed(prefixed(signed)).let { ByteArray(it.remaining()).also(it::get) }
            }
            p += 8 + len
        }
        cert
    } catch (e: RuntimeException) {
        null
    }

    /** Reads one u32-length-prefixed piece off [b] and returns it. */
    private fun prefixed(b: ByteBuffer): ByteBuffer {
        val len = b.getInt()
        require(len in 0..b.remaining())
        val out = b.slice().order(ByteOrder.LITTLE_ENDIAN).limit(len)
        b.position(b.position() + len)
        return out
    }

    /** A small APK for [p]: its manifest as text XML, signed (v2 block) with its signer. */
    fun build(p: Pkg): ByteArray = build(
        ApkInfo(p.name, p.versionCode, p.versionName, p.activities, p.services, p.permissions), p.signerBytes,
    )

    fun build(info: ApkInfo, cert: ByteArray): ByteArray {
        fun esc(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
        fun comps(tag: String, list: List<Comp>) = list.joinToString("") { c ->
            "<$tag android:name=\"${esc(c.name)}\"><intent-filter android:priority=\"${c.priority}\">" +
                c.filters.joinToString("") { f -> "<${if (".category." in f) "category" else "action"} android:name=\"${esc(f)}\"/>" } +
                "</intent-filter></$tag>"
        }
        val manifest = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"${esc(info.name)}\" " +
            "android:versionCode=\"${info.versionCode}\" android:versionName=\"${esc(info.versionName)}\">" +
            info.permissions.joinToString("") { "<uses-permission android:name=\"${esc(it)}\"/>" } +
            "<application>${comps("activity", info.activities)}${comps("service", info.services)}</application></manifest>\n"
        val zip = ByteArrayOutputStream().also { bos ->
            ZipOutputStream(bos).use { z ->
                z.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 315_532_800_000L })
                z.write(manifest.toByteArray())
                z.closeEntry()
            }
        }.toByteArray()
        // The signing block sits between the entries and the central directory, whose offset moves.
        val bb = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN)
        val eocd = (zip.size - 22 downTo 0).first { bb.getInt(it) == EOCD }
        val cd = bb.getInt(eocd + 16)
        val e = ByteArray(0)
        val signedData = lp(e) + lp(lp(cert)) + lp(e)
        // The signer has empty digest, signature and public-key sections, so Android's verifier
        // would reject this block. Here it only lets signer() find the certificate again.
        val value = lp(lp(lp(signedData) + lp(e) + lp(e)))
        val pair = le(8, 4L + value.size) + le(4, V2_ID.toLong()) + value
        val size = pair.size + 24L
        val block = le(8, size) + pair + le(8, size) + MAGIC
        val out = zip.copyOfRange(0, cd) + block + zip.copyOfRange(cd, zip.size)
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(eocd + block.size + 16, cd + block.size)
        return out
    }

    private fun lp(b: ByteArray): ByteArray = le(4, b.size.toLong()) + b

    private fun le(n: Int, v: Long): ByteArray = ByteArray(n) { (v shr (8 * it)).toByte() }
}
