package tv.garverio.core.registry

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import tv.garverio.core.model.Module
import tv.garverio.core.store.Clock
import tv.garverio.core.store.DocumentStore
import tv.garverio.core.trust.IndexFailure
import tv.garverio.core.trust.IndexVerdict
import tv.garverio.core.trust.IndexVerifier
import tv.garverio.core.trust.KeysFile
import tv.garverio.core.trust.TrustRoots
import tv.garverio.core.trust.VerifiedIndex

/**
 * 可用于安装的索引：仅 Ready、未 stale 且 [nowMs] 早于过期时间时返回，否则 null。
 */
fun IndexState.installableIndex(nowMs: Long): VerifiedIndex? =
    (this as? IndexState.Ready)?.takeIf { !it.stale && nowMs < it.index.expiresAtMs }?.index

/**
 * 展示用索引：Ready 取本份（含 stale）；Failed 取 [IndexState.Failed.last] 上份好索引；Empty → null。
 */
fun IndexState.shownIndex(): VerifiedIndex? = when (this) {
    is IndexState.Ready -> index
    is IndexState.Failed -> last // last=null 表示没有上份好索引
    // Empty has neither a current nor an earlier index, whereas Failed may still show the last
    // good one.
    IndexState.Empty -> null
}


/**
 * Production [Registry]: downloads, verifies, persists, and serves the module index.
 *
 * Verification goes through [IndexVerifier]. The `keys_sequence` downgrade check lives here
 * because only this class knows which keys generation the device already trusts.
 *
 * Failures are published as [IndexState.Failed], carrying the last verified index as fallback.
 */
class IndexRegistry(
    private val http: HttpFetcher,
    private val store: DocumentStore,
    private val clock: Clock,
    private val seed: IndexBundle?,
    private val sources: IndexSources?,
    private val verifier: IndexVerifier = TrustRoots.indexVerifier(),
    private val keysSequenceOf: (ByteArray) -> Long? = KeysFile::peekSequence,
) : Registry {

    /** One verified generation — an index plus the full bundle it was verified from. */
    private class Generation(
        val bundle: IndexBundle,
        val index: VerifiedIndex,
        val keysSequence: Long,
        val fetchedAtMs: Long,
    )

    private var current: Generation? = null

    private val state = MutableStateFlow<IndexState>(IndexState.Empty)
    override val index: StateFlow<IndexState> = state.asStateFlow()

    private val mutex = Mutex()

    /**
     * Reads the published state without the mutex; a Failed state still serves modules from its
     * fallback index.
     */
    override fun module(id: String): Module? = when (val s = state.value) {
        is IndexState.Ready -> s.index.modules.firstOrNull { it.id == id }
        is IndexState.Failed -> s.last?.modules?.firstOrNull { it.id == id }
        IndexState.Empty -> null
    }

    /**
     * Restore the best of the stored generation and the bundled seed, without network access.
     * If neither yields a generation, a seed that fails verification is published as
     * [IndexState.Failed].
     */
    suspend fun restore(): IndexState = mutex.withLock { restoreUnlocked() }

    /**
     * Fetch, verify and, only if everything passes, replace the active index. On any failure the
     * previous verified index keeps serving and [IndexState.Failed] carries both the structured
     * cause and that fallback.
     */
    override suspend fun refresh(): IndexState = mutex.withLock {
        // Restoring first gives the downgrade and sequence checks below a stored or seeded
        // generation to compare against, instead of treating a cold start as having none.
        if (current == null) restoreUnlocked()
        // Without sources there is nothing to fetch: the current generation is republished with
        // staleness recomputed against the clock, or the existing state is left as it is.
        val src = sources ?: return@withLock publish(current?.let { ready(it) } ?: state.value)

        val now = clock.nowMs()
        val fetched = try {
            // Fetched in this order with per-file caps: 1 MiB for the index, 64 KiB for keys, 4
            // KiB for each signature. The first failure stops the rest, so a partial bundle is
            // never built.
            val index = download(src.index, 1024 * 1024)
            val indexSig = download(src.indexSig, 4 * 1024)
            val keys = download(src.keys, 64 * 1024)
            val keysSig = download(src.keysSig, 4 * 1024)
            IndexBundle(index, indexSig, keys, keysSig)
        } catch (e: FetchException) {
            return@withLock publish(IndexState.Failed(transport = e.failure, rejected = null, last = current?.index))
        } catch (e: IllegalArgumentException) {
            // A host outside the allow-list.
            return@withLock publish(IndexState.Failed(transport = FetchFailure.HOST_NOT_ALLOWED, rejected = null, last = current?.index))
        } catch (e: IOException) {
            return@withLock publish(IndexState.Failed(transport = FetchFailure.OFFLINE, rejected = null, last = current?.index))
        }

        // Reject a keys file older than the trusted one before any signature is checked.
        val last = current
        // A keys file whose sequence cannot be peeked is not rejected here; it goes on to
        // verification and is refused when the generation is built.
        val peekedKeys = keysSequenceOf(fetched.keys)
        if (last != null && peekedKeys != null && peekedKeys < last.keysSequence) {
            return@withLock publish(IndexState.Failed(transport = null, rejected = IndexFailure.BAD_KEYS_FILE, last = last.index))
        }

        // Passing the current index sequence lets the verifier judge the fetched index against the
        // one already trusted; now is the real clock, so expiry applies here, unlike in check().
        when (val verdict = verifier.verify(fetched.index, fetched.indexSig, fetched.keys, fetched.keysSig, current?.index?.sequence, now)) {
            is IndexVerdict.Bad -> {
                return@withLock publish(IndexState.Failed(transport = null, rejected = verdict.failure, last = current?.index))
            }

            is IndexVerdict.Ok -> {
                val gen = Generation(
                    bundle = fetched,
                    index = verdict.index,
                    // A keys file without a readable sequence could not be restored later, so the
                    // fetch is refused now.
                    keysSequence = keysSequenceOf(fetched.keys)
                        ?: return@withLock publish(IndexState.Failed(transport = null, rejected = IndexFailure.BAD_KEYS_FILE, last = current?.index)),
                    fetchedAtMs = now,
                )
                if (current != null && gen.keysSequence < current!!.keysSequence) {
                    return@withLock publish(IndexState.Failed(transport = null, rejected = IndexFailure.BAD_KEYS_FILE, last = current?.index))
                }
                // The new generation becomes active before it is saved, so a failed write leaves
                // memory ahead of the cache until the next successful save.
                current = gen
                try {
                    save(gen)
                } catch (e: IOException) {
                    // keep the good index even if the cache write fails
                }
                return@withLock publish(IndexState.Ready(stale = false, lastRefreshMs = now, index = gen.index))
            }
        }
    }

    private suspend fun restoreUnlocked(): IndexState {
        val stored = loadStored()
        // The seed gets fetchedAtMs 0, so when a stored generation has the same sequence, the tie
        // goes to the stored one unless it also records 0.
        val verifiedSeed = seed?.let { check(it, fetchedAtMs = 0L) }

        val gen = listOfNotNull(stored, verifiedSeed?.let { (it as? Checked.Ok)?.gen })
            .maxWithOrNull(compareBy<Generation> { it.index.sequence }.thenBy { it.fetchedAtMs })

        // Set even when null, so a failed restore never leaves an older generation active.
        current = gen
        return publish(
            when {
                gen != null -> ready(gen)
                // The seed is present but does not verify: report the failure rather than Empty.
                (verifiedSeed as? Checked.Bad)?.verdict != null ->
                    IndexState.Failed(transport = null, rejected = (verifiedSeed as Checked.Bad).verdict.failure, last = null)

                else -> IndexState.Empty
            },
        )
    }

    /**
     * Stale once now reaches expiry, including equality: with expiresAtMs 1000 and now 1000, stale
     * is true.
     */
    private fun ready(gen: Generation): IndexState.Ready =
        IndexState.Ready(index = gen.index, stale = clock.nowMs() >= gen.index.expiresAtMs, lastRefreshMs = gen.fetchedAtMs)

    /**
     * Returns its argument so every branch can publish and return in one expression.
     */
    private fun publish(s: IndexState): IndexState {
        state.value = s
        return s
    }

    fun installableIndex(): VerifiedIndex? =
        state.value.installableIndex(clock.nowMs())

    /**
     * Verify a bundle without a previous sequence and read its keys sequence.
     */
    private fun check(bundle: IndexBundle, fetchedAtMs: Long): Checked {
        // now = Long.MIN_VALUE keeps expiry out of this check; ready() applies the real clock, so a
        // stale generation is still kept and reported as stale.
        return when (val v = verifier.verify(bundle.index, bundle.indexSig, bundle.keys, bundle.keysSig, null, Long.MIN_VALUE)) {
            is IndexVerdict.Bad -> Checked.Bad(v)
            is IndexVerdict.Ok -> Checked.Ok(
                Generation(
                    bundle = bundle,
                    index = v.index,
                    // Authenticated by the verdict above, so only the parse is needed.
                    keysSequence = keysSequenceOf(bundle.keys)
                        ?: return Checked.Bad(IndexVerdict.Bad(IndexFailure.BAD_KEYS_FILE, "keys file unreadable")),
                    fetchedAtMs = fetchedAtMs,
                ),
            )
        }
    }

    /**
     * Bad keeps the verdict so restore can report why the seed failed.
     */
    private sealed interface Checked {
        data class Ok(val gen: Generation) : Checked
        data class Bad(val verdict: IndexVerdict.Bad) : Checked
    }

    @Throws(IOException::class)
    private suspend fun download(url: String, max: Int): ByteArray {
        val r = http.get(url, null, null)
        val body = r.body
        // Any code other than 200, including other 2xx codes, counts as an error, and the body is
        // closed before throwing.
        if (r.code != 200 || body == null) {
            body?.close()
            throw FetchException(FetchFailure.HTTP_ERROR, r.code, "HTTP ${r.code}")
        }
        // Content-Length is only a fast path; the limit is enforced on the bytes actually read.
        r.length?.let { if (it > max) run { body.close(); throw FetchException(FetchFailure.TOO_LARGE, null, "$url is $it bytes") } }
        return body.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // The count is checked before writing, so at most max bytes are buffered: with max
                // 4096, a 4096-byte body passes and a 4097-byte one throws. Throwing inside use
                // still closes the stream.
                if (total > max) throw FetchException(FetchFailure.TOO_LARGE, null, "$url is larger than $max bytes")
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
    }

    private suspend fun save(gen: Generation) {
        val b64 = Base64.getEncoder()
        // loadStored reads only the four blobs and fetched_at_ms, and re-verifies the bundle
        // rather than trusting the stored sequence fields.
        val doc = buildJsonObject {
            put("schema", 1)
            put("sequence", gen.index.sequence)
            put("keys_sequence", gen.keysSequence)
            put("fetched_at_ms", gen.fetchedAtMs)
            put("index", b64.encodeToString(gen.bundle.index))
            put("index_sig", b64.encodeToString(gen.bundle.indexSig))
            put("keys", b64.encodeToString(gen.bundle.keys))
            put("keys_sig", b64.encodeToString(gen.bundle.keysSig))
        }
        store.write(CACHE_PATH, doc.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * An unreadable, malformed or unverifiable cache yields null, as if nothing were stored; the
     * seed can still be used.
     */
    private suspend fun loadStored(): Generation? {
        val doc = try {
            store.read(CACHE_PATH) { Json.parseToJsonElement(it.toString(Charsets.UTF_8)) as? JsonObject }
        } catch (e: Exception) {
            null
        } ?: return null
        return try {
            val b64 = Base64.getDecoder()
            // A missing or non-primitive field throws here and is caught below.
            fun field(k: String) = b64.decode((doc[k] as JsonPrimitive).content)
            val bundle = IndexBundle(
                index = field("index"), indexSig = field("index_sig"),
                keys = field("keys"), keysSig = field("keys_sig"),
            )
            (check(bundle, doc["fetched_at_ms"]!!.jsonPrimitive.long) as? Checked.Ok)?.gen
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        const val CACHE_PATH = "registry/index-cache.json"
    }
}
