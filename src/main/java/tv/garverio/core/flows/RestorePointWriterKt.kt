/*
 * Stores byte arrays in a BlobStore keyed by their SHA-256 hex digest.
 */
@file:JvmName("RestorePointWriterKt")

package tv.garverio.core.flows

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.Sha256
import tv.garverio.core.store.BlobStore

/**
 * Lowercase hex with two digits per byte, so always 64 characters; the byte 0x0a becomes "0a".
 */
internal fun sha256Of(bytes: ByteArray): Sha256 =
    Sha256(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })

internal suspend fun BlobStore.putBytes(bytes: ByteArray): BlobRef =
    put(sha256Of(bytes), ByteArrayInputStream(bytes), bytes.size.toLong())
