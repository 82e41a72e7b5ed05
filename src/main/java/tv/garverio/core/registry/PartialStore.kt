/*
 * Keyed by the expected sha256, it holds the bytes of an unfinished download plus the source ETag
 * recorded at startPartial. appendPartial extends those bytes, partialLength gives the offset to
 * resume from, commitPartial turns the finished bytes into a blob, and dropPartial discards them.
 */
package tv.garverio.core.registry

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Sha256

/**
 * 续传暂存区：未完成的下载只存在于此，完整到手后再提交为 blob。
 */
interface PartialStore {
    /** 已落部分的长度。 */
    fun partialLength(sha256: Sha256): Long

    /** 暂存的源 ETag。 */
    fun partialEtag(sha256: Sha256): String?

    /** 追加写。 */
    @Throws(IOException::class)
    fun appendPartial(sha256: Sha256): OutputStream

    /** 开始暂存并记下 [etag]。 */
    @Throws(IOException::class)
    fun startPartial(sha256: Sha256, etag: String?)

    /**
     * Reads the staged bytes back; a missing partial surfaces as FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    fun readPartial(sha256: Sha256): InputStream

    /** 提交暂存为 blob，返回 BlobRef。 */
    suspend fun commitPartial(sha256: Sha256, size: Long): BlobRef

    /** 丢弃暂存。 */
    fun dropPartial(sha256: Sha256)
}
