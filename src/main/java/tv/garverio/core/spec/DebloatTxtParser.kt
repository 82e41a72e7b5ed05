/*
 * Turns a folder's debloat.txt text into a Profile, passing that folder's bundled metadata to the
 * parse.
 */
package tv.garverio.core.spec

import java.security.NoSuchAlgorithmException

import tv.garverio.core.model.Profile

public object DebloatTxtParser {
    @Throws(NoSuchAlgorithmException::class)
    public fun parse(text: String, folder: String): Profile {
        // Null when the folder has no bundled entry.
        val meta: FolderMeta? = ProfileMeta.bundled.profiles[folder]
        return DebloatTxt.parse(text, folder, meta)
    }
}
