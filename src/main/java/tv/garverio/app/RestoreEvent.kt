/*
 * One recorded library change, where a null atMs marks an older record with no timestamp.
 */
package tv.garverio.app

data class RestoreEvent(
    val key: String,
    val channel: String,
    val index: Int,
    val atMs: Long?,
    val targets: Set<String>,
    val pending: Boolean = false,
)
