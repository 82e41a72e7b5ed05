package tv.garverio.core.flows

import java.io.IOException
import tv.garverio.core.store.DocumentStore

/** Remove a folder and whatever is under it. Entries that list nothing are deleted directly, others recursively. */
internal suspend fun DocumentStore.deleteTree(dir: String) {
    for (name in list(dir)) {
        val child = "$dir/$name"
        if (list(child).isEmpty()) delete(child) else deleteTree(child)
    }
    // A failure to remove the folder itself is swallowed, so callers get no signal.
    try {
        delete(dir)
    } catch (e: IOException) {
        // ignored
    }
}
