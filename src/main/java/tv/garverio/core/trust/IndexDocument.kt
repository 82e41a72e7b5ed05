/*
 * Turns the raw bytes of index.json into an IndexDocument, and throws IndexFormatException as soon
 * as any field breaks the contract. parse reads the root through IndexJson and checks the schema,
 * the sequence and the time window. It reads the revocation list before the modules, so that each
 * module can be checked against the set of revoked signers. module validates one catalogue entry
 * and passes each version entry to version. parse rejects duplicate ids and packages across
 * modules, and module rejects duplicate version codes within one module. The returned versions are
 * sorted by descending version code.
 */
package tv.garverio.core.trust

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.garverio.core.model.ArtifactRef
import tv.garverio.core.model.Module
import tv.garverio.core.model.ModuleVersion
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PermissionStatement
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.Tier

/**
 * index.json, the signed module catalogue.
 *
 * - schema must be 1.
 * - [expiresAtMs] must lie after [generatedAtMs].
 * - Every module that has a version whose signer hash is in [revocations]
 *   becomes [Tier.REVOKED], no matter what tier the index says.
 * - Duplicate module ids, duplicate packages and duplicate version codes
 *   within a module are rejected.
 */
data class IndexDocument(
    val sequence: Long,
    val generatedAtMs: Long,
    val expiresAtMs: Long,
    val modules: List<Module>,
    val revocations: List<Sha256>,
) {
    companion object {
        const val SCHEMA = 1L
        /**
         * MAX_BYTES is 1 shl 20 = 1,048,576 bytes. MAX_APK_BYTES is 200L shl 20 = 209,715,200 and
         * is a Long, so that 1..MAX_APK_BYTES forms the LongRange that IndexJson.long takes.
         */
        const val MAX_BYTES = 1 shl 20
        const val MAX_MODULES = 500
        const val MAX_VERSIONS = 20
        const val MAX_REVOKED = 5000
        const val MAX_PERMISSIONS = 64
        const val MAX_APK_BYTES = 200L shl 20

        /**
         * Allows 1 to 40 characters, which agrees with max = 40 at the call site, and the first
         * character cannot be a hyphen. For example, "my-tv" passes and "-tv" fails.
         */
        private val ID = Regex("^[a-z0-9][a-z0-9-]{0,39}$")
        private val TYPE = Regex("^[a-z][a-z_]{0,19}$")
        private val LICENCE = Regex("^[A-Za-z0-9.+-]{1,40}$")
        private val VERSION_NAME = Regex("^[0-9A-Za-z][0-9A-Za-z.+_-]{0,39}$")
        /**
         * Requires between 1 and 15 dotted segments after the first part, so
         * "android.permission.INTERNET" passes and a bare "INTERNET" fails.
         */
        private val PERMISSION = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+){1,15}$")
        private val ACCENT = Regex("^#[0-9A-Fa-f]{6}$")
        /**
         * Only lowercase hex is accepted, so the same digest cannot reach the revoked-set lookup
         * in two spellings.
         */
        private val HEX64 = Regex("^[0-9a-f]{64}$")
        /**
         * ABIS.size (4) also caps the length of each version's abis array.
         */
        private val ABIS = setOf("armeabi-v7a", "arm64-v8a", "x86", "x86_64")
        /**
         * Any tier string that is not a key here fails with "unknown tier".
         */
        private val TIERS = mapOf(
            "verified" to Tier.VERIFIED,
            "community" to Tier.COMMUNITY,
            "quarantined" to Tier.QUARANTINED,
            "revoked" to Tier.REVOKED,
        )

        /**
         * Throws [IndexFormatException] for anything the contract does not allow.
         */
        fun parse(bytes: ByteArray): IndexDocument {
            val root = IndexJson.parseObject(bytes, MAX_BYTES)
            // Values outside 0..Long.MAX_VALUE are left to IndexJson.long, and any in-range value
            // other than SCHEMA gets the unsupported-schema error.
            if (IndexJson.long(root, "schema", 0..Long.MAX_VALUE) != SCHEMA)
                throw IndexFormatException("index: unsupported schema")

            val sequence = IndexJson.long(root, "sequence", 1..Long.MAX_VALUE)
            val generatedAtMs = IndexJson.instantMs(root, "generated")
            val expiresAtMs = IndexJson.instantMs(root, "expires")
            // Equal instants are rejected too, so generated 1000 with expires 1000 fails.
            if (expiresAtMs <= generatedAtMs)
                throw IndexFormatException("index: expires is not after generated")

            // The reason is validated but not kept.
            val revocations = IndexJson.optArr(root, "revoked", MAX_REVOKED)
                .mapIndexed { i, el ->
                    val o = IndexJson.asObject(el, "revoked[$i]")
                    IndexJson.optStr(o, "reason", max = 200)
                    // Duplicate hashes are accepted: the stored list keeps them, and revokedSet
                    // collapses them.
                    Sha256(IndexJson.str(o, "sha256", max = 64, pattern = HEX64))
                }
            // This set is built before the modules are read, because module() needs it to decide
            // each module's tier.
            val revokedSet = revocations.toSet()

            // Both sets live across all iterations of the lambda. add returns false on a repeat,
            // so the second module with a given id fails and reports its own index.
            val ids = mutableSetOf<String>()
            val pkgs = mutableSetOf<String>()
            val modules = IndexJson.arr(root, "modules", MAX_MODULES).mapIndexed { i, el ->
                val m = module(IndexJson.asObject(el, "modules[$i]"), "modules[$i]", revokedSet)
                if (!ids.add(m.id)) throw IndexFormatException("modules[$i]: duplicate id ${m.id}")
                if (!pkgs.add(m.pkg.value))
                    throw IndexFormatException("modules[$i]: duplicate package ${m.pkg.value}")
                m
            }

            // The list is stored rather than the set, so the order and any duplicates from the
            // file are kept.
            return IndexDocument(sequence, generatedAtMs, expiresAtMs, modules, revocations)
        }

        private fun module(o: JsonObject, at: String, revoked: Set<Sha256>): Module {
            // A PackageName constructor failure is rethrown as IndexFormatException, the one
            // exception type that parse documents.
            val pkg = try {
                PackageName(IndexJson.str(o, "package", max = 255))
            } catch (e: IllegalArgumentException) {
                throw IndexFormatException("$at.package: not a package name")
            }
            // This is a var because a revoked signer overwrites it later.
            var tier = TIERS[IndexJson.str(o, "tier", max = 20)]
                ?: throw IndexFormatException("$at.tier: unknown tier")
            val source = IndexJson.str(o, "source", max = 2048)
            // Only the scheme prefix is checked here, whereas artwork and apk URLs must also pass
            // DownloadHosts.
            if (!source.startsWith("https://"))
                throw IndexFormatException("$at.source: https link expected")
            val artwork = IndexJson.optStr(o, "artwork", max = 2048)
            if (artwork != null && !DownloadHosts.isAllowed(artwork))
                throw IndexFormatException("$at.artwork: host not allowed")

            // Version codes only need to be unique within one module; two modules may reuse the
            // same code.
            val codes = mutableSetOf<Long>()
            val versions = IndexJson.arr(o, "versions", MAX_VERSIONS).mapIndexed { i, el ->
                val v = version(IndexJson.asObject(el, "$at.versions[$i]"), "$at.versions[$i]")
                if (!codes.add(v.versionCode))
                    throw IndexFormatException("$at.versions[$i]: duplicate version_code")
                v
            }
            // An empty versions array gets past IndexJson.arr and fails here. Versions are read
            // before id and name, so version errors are reported first.
            if (versions.isEmpty())
                throw IndexFormatException("$at.versions: at least one version expected")

            // A single version signed by a revoked key revokes the whole module.
            val isRevoked = versions.any { it.artifact.signer in revoked }

            val id = IndexJson.str(o, "id", max = 40, pattern = ID)
            val name = IndexJson.str(o, "name", max = 40)
            if (name.isBlank()) throw IndexFormatException("$at.name: empty")
            val oneLine = IndexJson.str(o, "one_line", max = 80)
            val description = IndexJson.str(o, "description", max = 2000)
            val type = IndexJson.str(o, "type", max = 20, pattern = TYPE)
            // A revoked signer overrides whatever tier the file gives, "verified" included.
            if (isRevoked) tier = Tier.REVOKED

            return Module(
                id = id,
                name = name,
                oneLine = oneLine,
                description = description,
                pkg = pkg,
                type = type,
                tier = tier,
                publisher = IndexJson.str(o, "publisher", max = 60),
                source = source,
                licence = IndexJson.str(o, "licence", max = 40, pattern = LICENCE),
                accent = IndexJson.optStr(o, "accent", max = 7, pattern = ACCENT),
                artwork = artwork,
                versions = versions.sortedByDescending { it.versionCode },
            )
        }

        private fun version(v: JsonObject, at: String): ModuleVersion {
            val apk = IndexJson.obj(v, "apk")
            val url = IndexJson.str(apk, "url", max = 2048)
            // The host is checked before size and the hashes are read, so a bad host is reported
            // first.
            if (!DownloadHosts.isAllowed(url)) throw IndexFormatException("$at.apk.url: host not allowed")
            val artifact = ArtifactRef(
                url = url,
                size = IndexJson.long(apk, "size", 1..MAX_APK_BYTES),
                sha256 = Sha256(IndexJson.str(apk, "sha256", max = 64, pattern = HEX64)),
                signer = Sha256(IndexJson.str(apk, "signer_sha256", max = 64, pattern = HEX64)),
            )
            val permissions = IndexJson.arr(v, "permissions", MAX_PERMISSIONS).mapIndexed { i, el ->
                val p = IndexJson.asObject(el, "$at.permissions[$i]")
                PermissionStatement(
                    permission = IndexJson.str(p, "permission", max = 160, pattern = PERMISSION),
                    plainWords = IndexJson.str(p, "plain_words", max = 200),
                )
            }
            // The cast and isString reject numbers, objects and JSON null. Repeated names such as
            // ["x86","x86"] are not rejected.
            val abis = IndexJson.arr(v, "abis", ABIS.size).mapIndexed { i, el ->
                val s = (el as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?: throw IndexFormatException("$at.abis[$i]: string expected")
                if (s !in ABIS) throw IndexFormatException("$at.abis[$i]: unknown ABI")
                s
            }
            // post_install steps are only size-checked; the model has no place for them.
            IndexJson.optArr(v, "post_install", 20)
            // Keeping version_code within 1..Int.MAX_VALUE makes it fit in an Int. The released
            // string is stored as written and is parsed only to prove it is a valid instant. The
            // 1..100 range on min_sdk makes toInt lossless, and changelog is always empty.
            return ModuleVersion(
                versionCode = IndexJson.long(v, "version_code", 1L..Int.MAX_VALUE),
                versionName = IndexJson.str(v, "version_name", max = 40, pattern = VERSION_NAME),
                released = IndexJson.str(v, "released", max = 40).also { IndexJson.instantMs(v, "released") },
                artifact = artifact,
                permissions = permissions,
                network = IndexJson.str(v, "network", max = 300),
                minSdk = IndexJson.long(v, "min_sdk", 1L..100L).toInt(),
                abis = abis,
                changelog = emptyList(),
            )
        }
    }
}
