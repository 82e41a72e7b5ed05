package tv.garverio.core.ops

import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.RemotePath

/**
 * Bytes crossing the channel. Remote pulls are shape-bounded: the caller
 * names the file by path and a byte cap, never a command.
 */
sealed interface Transfer {
    /** Install a package streamed from blob [src] of [size] bytes. */
    data class StreamInstall(val src: BlobRef, val size: Long) : Transfer

    /** Stream blob [src] to the remote file [dest] with [mode]. */
    data class Push(val src: BlobRef, val dest: RemotePath, val mode: Int = 420) : Transfer

    /** Read at most [maxBytes] bytes of the remote file [src]. */
    data class Pull(val src: RemotePath, val maxBytes: Long) : Transfer
}
