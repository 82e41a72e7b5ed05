/*
 * Collects appended chunks up to cap bytes, keeping the leading part of the chunk that overflows
 * and setting truncated, after which later appends add nothing.
 */
package tv.garverio.adb.session

/** Append-until-cap byte buffer. */
class CappedBuffer(private val cap: Int) {
    private val bytes = java.io.ByteArrayOutputStream()
    var truncated: Boolean = false
        private set

    fun append(chunk: ByteArray) {
        val room = cap - bytes.size()
        if (chunk.size <= room) {
            bytes.write(chunk)
        } else {
            if (room > 0) {
                // With cap 10 and 8 bytes stored, a 5-byte chunk writes only its first 2 bytes.
                bytes.write(chunk, 0, room)
            }
            truncated = true
        }
    }

    val size: Int get() = bytes.size()

    fun text(): String = String(bytes.toByteArray(), Charsets.UTF_8)
}
