/*
 * Stores a TV's HomeChoice as key=value lines and parses them back. load splits each line at its
 * first '=', so for a repeated key the last value wins. It drops blank package names and any that
 * the PackageName constructor rejects, and reads a blank theme as null.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.PackageName
import tv.garverio.core.store.DocumentStore
import tv.garverio.core.model.TvId

/** The home choices of a device in the store. */
class HomePrefs(private val store: DocumentStore) {
    private fun prefsPath(id: TvId) = "tvs/${id.value}/home.txt"

    suspend fun load(id: TvId): HomeChoice? = store.read(prefsPath(id)) { bytes ->
        val kv = bytes.decodeToString().lines().filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        HomeChoice(
            dock = kv["dock"].orEmpty().split(',').filter { it.isNotBlank() }
                .mapNotNull { v -> runCatching { PackageName(v) }.getOrNull() },
            themeId = kv["theme"]?.ifBlank { null },
            // no cards line leaves cards null
            cards = kv["cards"]?.toBooleanStrictOrNull(),
        )
    }

    /**
     * A null cards writes no line, so load reads it back as null.
     */
    suspend fun save(id: TvId, choice: HomeChoice): Unit = store.write(prefsPath(id),
        ("dock=" + choice.dock.joinToString(",") { it.value } + "\n" +
            "theme=" + (choice.themeId ?: "") + "\n" +
            (choice.cards?.let { "cards=$it\n" } ?: "")).encodeToByteArray())
}
