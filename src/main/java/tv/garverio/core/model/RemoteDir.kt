/*
 * Maps each root to the absolute directory that RemotePath puts before its segments.
 */
package tv.garverio.core.model

/** Fixed remote directory roots. */
enum class RemoteDir(val path: String) {
    TMP("/data/local/tmp/cleanyourtv"),
    OVERLAY("/sdcard/Android/data/com.gathin.tvhome/files"),
    RESTORE("/sdcard/cleanyourtv"),
}
