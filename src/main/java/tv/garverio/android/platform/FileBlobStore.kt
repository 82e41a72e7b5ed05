/*
 * Adapts a DiskBlobStore to the BlobStore and PartialStore interfaces and forwards every call
 * unchanged, so results, nulls and exceptions all come from the disk store. The public constructor
 * builds that store with its cache in cacheDir/artifacts and its bundled copies in
 * filesDir/bundled. It fills those copies lazily from the APK assets through BundledAssets.open.
 */
package tv.garverio.android.platform

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Sha256
import tv.garverio.core.registry.DiskBlobStore
import tv.garverio.core.registry.PartialStore
import tv.garverio.core.store.BlobStore

/**
 * [BlobStore] + [PartialStore] backed by [DiskBlobStore], caching under the app's cache dir
 * with a default budget of 300 MiB. Bundled files are read from the APK assets.
 */
class FileBlobStore private constructor(private val disk: DiskBlobStore) : BlobStore, PartialStore {
    /**
     * 300L shl 20 is 300 × 1,048,576 = 314,572,800 bytes.
     */
    constructor(context: Context, capBytes: Long = 300L shl 20) : this(
        DiskBlobStore(
            dir = File(context.cacheDir, "artifacts"),
            bundledDir = File(context.filesDir, "bundled"),
            bundledSource = { name -> BundledAssets.open(context, name) },
            capBytes = capBytes,
        )
    )

    /**
     * This and clear belong to neither interface, so only callers holding the concrete type can
     * reach them.
     */
    fun cachedBytes(): Long = disk.cachedBytes()
    suspend fun clear() {
        disk.clear()
    }

    override fun get(sha256: Sha256): BlobRef? = disk.get(sha256)
    override fun bundled(name: String): BlobRef = disk.bundled(name)
    override suspend fun put(sha256: Sha256, source: InputStream, expectedSize: Long): BlobRef =
        disk.put(sha256, source, expectedSize)
    override suspend fun delete(sha256: Sha256) = disk.delete(sha256)

    /**
     * The partial-download calls below pass straight through, so any order they need is the one
     * DiskBlobStore enforces.
     */
    override fun partialLength(sha256: Sha256) = disk.partialLength(sha256)
    override fun partialEtag(sha256: Sha256) = disk.partialEtag(sha256)
    @Throws(IOException::class)
    override fun startPartial(sha256: Sha256, etag: String?) = disk.startPartial(sha256, etag)
    @Throws(IOException::class)
    override fun appendPartial(sha256: Sha256): OutputStream = disk.appendPartial(sha256)
    @Throws(FileNotFoundException::class)
    override fun readPartial(sha256: Sha256): InputStream = disk.readPartial(sha256)
    override suspend fun commitPartial(sha256: Sha256, size: Long): BlobRef =
        disk.commitPartial(sha256, size)
    override fun dropPartial(sha256: Sha256) = disk.dropPartial(sha256)
}
