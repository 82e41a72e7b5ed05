/*
 * Downloads an artifact into a staging area, resuming from any previously staged bytes, then
 * commits it to the blob store and checks its signer. fetch takes a per-sha lock and runs
 * fetchLocked, which serves a size-matching cached blob or loops over attempt up to maxAttempts
 * times. Each attempt returns a Step: Done means the staged bytes are complete and their SHA-256
 * matches, Final ends the loop with a failure, and Retry records the failure and tries again.
 * Every success, cached or downloaded, passes through checkSigner before it is returned.
 */
package tv.garverio.core.registry

import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.garverio.core.model.ArtifactRef
import tv.garverio.core.model.Sha256
import tv.garverio.core.store.BlobStore
import tv.garverio.core.trust.ApkInspector
import tv.garverio.core.trust.DownloadHosts

/**
 * An [ArtifactFetcher] that is resumable (`Range` + `ETag`, staged in a [PartialStore]),
 * **bounded** (cap `maxBytes`), hashes incrementally (one pass while streaming, one when
 * resuming), retries transient failures, and re-verifies a cached artifact's trust on a hit so a
 * tampered blob can't be served as verified. Fetches under a per-sha lock so two concurrent
 * fetches of the same artifact don't corrupt each other's partial.
 */
class ResumableArtifactFetcher(
    private val http: HttpFetcher,
    private val blobs: BlobStore,
    private val partials: PartialStore,
    private val inspector: ApkInspector? = null,
    private val urlAllowed: (String) -> Boolean = { DownloadHosts.isAllowed(it) },
    private val maxBytes: Long = 200L * 1024 * 1024,
    private val maxAttempts: Int = 3,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ArtifactFetcher {

    private companion object {
        /**
         * Lives in the companion, so one lock per sha hex string is shared by every instance in
         * the process.
         */
        val inFlight = ConcurrentHashMap<String, Mutex>()
    }

    override suspend fun fetch(ref: ArtifactRef, onProgress: (Long, Long) -> Unit): FetchResult =
        withContext(io) { inFlight.computeIfAbsent(ref.sha256.value) { Mutex() }.withLock { fetchLocked(ref, onProgress) } }

    private suspend fun fetchLocked(ref: ArtifactRef, onProgress: (Long, Long) -> Unit): FetchResult {
        // A cached blob only counts when its size equals the expected size; otherwise the code
        // falls through to a download.
        blobs.get(ref.sha256)?.let { hit ->
            if (hit.size == ref.size) {
                onProgress(ref.size, ref.size)
                return checkSigner(ref, FetchResult.Ok(hit))
            }
        }
        if (!urlAllowed(ref.url)) return FetchResult.Failed(FetchFailure.HOST_NOT_ALLOWED, null)
        // The size must lie in 1..maxBytes; with the default cap that is 209715200 bytes.
        if (ref.size > maxBytes || ref.size <= 0) return FetchResult.Failed(FetchFailure.TOO_LARGE, null)

        // Returned if every attempt asks for a retry; with maxAttempts of zero or less no attempt
        // runs and OFFLINE is reported.
        var last: FetchResult = FetchResult.Failed(FetchFailure.OFFLINE, null)
        repeat(maxAttempts) {
            val outcome = attempt(ref, onProgress)
            when (outcome) {
                is Step.Done -> {
                    val blob = try {
                        // An IOException from committing is reported as a hash mismatch, and the
                        // staged bytes are discarded.
                        partials.commitPartial(ref.sha256, ref.size)
                    } catch (_: IOException) {
                        partials.dropPartial(ref.sha256)
                        return FetchResult.Failed(FetchFailure.HASH_MISMATCH, null)
                    }
                    return checkSigner(ref, FetchResult.Ok(blob))
                }
                is Step.Final -> return outcome.result
                is Step.Retry -> last = outcome.result
            }
        }
        return last
    }

    /** One transfer attempt. [Step.Done] = partial complete + verified (now committable). */
    private suspend fun attempt(ref: ArtifactRef, onProgress: (Long, Long) -> Unit): Step {
        val sha = ref.sha256
        var have = partials.partialLength(sha)
        var etag = partials.partialEtag(sha)
        // A staged file longer than the artifact cannot be a valid prefix, so staging restarts
        // from zero.
        if (have > ref.size) {
            partials.dropPartial(sha)
            have = 0
        }
        // A resume request sends the stored ETag along with the offset, so staged bytes without
        // one are discarded.
        if (have > 0 && etag == null) {
            partials.dropPartial(sha)
            have = 0
        }

        // Everything is already staged; verify it before committing.
        if (have == ref.size) {
            // Only the hash is compared; the length is already known to equal ref.size.
            return if (hashPartial(sha).second == sha.value) Step.Done
            else {
                partials.dropPartial(sha)
                Step.Retry(FetchResult.Failed(FetchFailure.HASH_MISMATCH, null))
            }
        }

        val resp = try {
            if (have > 0) http.get(ref.url, etag, have) else http.get(ref.url, null, null)
        } catch (e: FetchException) {
            return Step.Final(FetchResult.Failed(e.failure, e.httpCode))
        } catch (e: IllegalArgumentException) {
            // A rejected request is a terminal policy failure rather than a transient network fault.
            return Step.Final(FetchResult.Failed(FetchFailure.HOST_NOT_ALLOWED, null))
        } catch (_: IOException) {
            return Step.Retry(FetchResult.Failed(FetchFailure.OFFLINE, null))
        }

        val body = resp.body
        val digest = MessageDigest.getInstance("SHA-256")
        // base is the offset at which newly received bytes start in the staged file.
        val base = when (resp.code) {
            200 -> {
                // The server sent the whole file, so staging restarts under the ETag from this
                // response.
                partials.startPartial(sha, resp.etag)
                0L
            }
            206 -> {
                // A partial response to a request that asked for no range cannot be placed, so it
                // is final.
                if (have == 0L) {
                    body?.close()
                    return Step.Final(FetchResult.Failed(FetchFailure.HTTP_ERROR, 206))
                }
                // Feeds the staged bytes into digest so the final hash covers the whole file; for
                // example, with 40 of 100 bytes staged, 60 more are expected.
                hashPartial(sha, digest)
                have
            }
            416 -> {
                body?.close()
                // The requested range was refused, so the staged bytes are dropped and the next
                // attempt starts from zero.
                partials.dropPartial(sha)
                return Step.Retry(FetchResult.Failed(FetchFailure.HTTP_ERROR, 416))
            }
            else -> {
                body?.close()
                return Step.Final(FetchResult.Failed(FetchFailure.HTTP_ERROR, resp.code))
            }
        }
        if (body == null) return Step.Final(FetchResult.Failed(FetchFailure.HTTP_ERROR, resp.code))

        val expectedRemaining = ref.size - base
        // A null length skips this check, leaving the streaming loop to bound the size.
        resp.length?.takeIf { it != expectedRemaining }?.let {
            body.close()
            partials.dropPartial(sha)
            return Step.Final(FetchResult.Failed(FetchFailure.SIZE_MISMATCH, null))
        }

        var streamed = base
        var oversized = false
        onProgress(streamed, ref.size)
        try {
            body.use { input ->
                partials.appendPartial(sha).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Lets cancellation stop the transfer between chunks.
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        // Stops before writing past the declared size; for example, with size 100,
                        // streamed 90 and a 20-byte read, nothing is written.
                        if (streamed + n > ref.size) {
                            oversized = true
                            break
                        }
                        streamed += n
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                        onProgress(streamed, ref.size)
                    }
                }
            }
        } catch (_: IOException) {
            // Any I/O failure while streaming is treated as transient.
            return Step.Retry(FetchResult.Failed(FetchFailure.OFFLINE, null))
        }
        if (oversized) {
            partials.dropPartial(sha)
            return Step.Final(FetchResult.Failed(FetchFailure.SIZE_MISMATCH, null))
        }
        // A short stream keeps the staged bytes, so the next attempt resumes from streamed.
        if (streamed < ref.size) return Step.Retry(FetchResult.Failed(FetchFailure.OFFLINE, null))

        // The digest now covers the staged prefix plus the streamed bytes, so this checks the
        // entire file.
        if (DiskBlobStore.hex(digest.digest()) != sha.value) {
            partials.dropPartial(sha)
            return Step.Final(FetchResult.Failed(FetchFailure.HASH_MISMATCH, null))
        }
        return Step.Done
    }

    /** Length + SHA-256 of an existing partial (used to resume, or to seed the digest). */
    private fun hashPartial(sha: Sha256, digest: MessageDigest = MessageDigest.getInstance("SHA-256")): Pair<Long, String> {
        var n = 0L
        partials.readPartial(sha).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val r = input.read(buf)
                if (r < 0) break
                n += r
                digest.update(buf, 0, r)
            }
        }
        // Hashing a clone leaves the passed digest unfinished, so attempt can keep updating it
        // with new bytes.
        return n to DiskBlobStore.hex((digest.clone() as MessageDigest).digest())
    }

    private sealed interface Step {
        data object Done : Step
        data class Final(val result: FetchResult.Failed) : Step
        data class Retry(val result: FetchResult.Failed) : Step
    }

    /** On-ingest signer–hash verification, on *every* path (download, resume, and cache hit). */
    private suspend fun checkSigner(ref: ArtifactRef, ok: FetchResult.Ok): FetchResult {
        // Without an inspector every result is accepted unchecked.
        val inspector = inspector ?: return ok
        val info = inspector.inspect(ok.blob)
        // Both the signer and the hash reported by the inspector must match the reference.
        return if (info != null && info.signer == ref.signer && info.sha256 == ref.sha256) {
            ok
        } else {
            // Removing the blob means a later fetch downloads it again instead of serving the same
            // cached copy.
            blobs.delete(ref.sha256)
            FetchResult.Failed(FetchFailure.SIGNER_MISMATCH, null)
        }
    }
}
