package tv.garverio.app

import org.json.JSONObject

/**
 * A library item with its files, plus an optional nested `home` bundle
 * (null when there is none).
 */
data class LibraryBundle(
    val item: JSONObject,
    val files: Map<String, ByteArray>,
    val home: LibraryBundle? = null,
)
