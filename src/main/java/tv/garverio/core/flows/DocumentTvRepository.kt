/*
 * Keeps an in-memory list of TVs in a state flow, mirrored to a document store as one JSON
 * document per TV. load fills the list from the store, while upsert and forget change the store
 * first and then the list.
 */
package tv.garverio.core.flows

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.garverio.core.model.Tv
import tv.garverio.core.model.TvId
import tv.garverio.core.store.DocumentStore
import tv.garverio.core.store.TvRepository

/** TV repository backed by a [DocumentStore], one document per TV at `tvs/<id>/tv.json`. */
public class DocumentTvRepository(private val store: DocumentStore) : TvRepository {

    /**
     * Starts empty, so collectors see no TVs until load runs.
     */
    private val state: MutableStateFlow<List<Tv>> = MutableStateFlow(emptyList())

    override val tvs: StateFlow<List<Tv>> = state.asStateFlow()

    /**
     * Held around every store change and its list update, so concurrent calls cannot interleave
     * between the two.
     */
    private val lock: Mutex = Mutex()

    /**
     * Loads all stored TVs into the in-memory state. Malformed entries are
     * skipped rather than failing the whole load.
     */
    public suspend fun load() {
        lock.withLock {
            val tvs: List<Tv> =
                store.list("tvs").mapNotNull { id ->
                    store.read("tvs/$id/tv.json") { runCatching { TvJson.decode(it) }.getOrNull() }
                }
            // Replaces the whole list with what the store returned.
            state.value = tvs
        }
    }

    override suspend fun upsert(tv: Tv) {
        lock.withLock {
            // If this write throws, the list update below is skipped and the list stays unchanged.
            store.write("tvs/${tv.id.value}/tv.json", TvJson.encode(tv))
            // A TV whose id already exists is replaced in its current position, and a new id is
            // appended at the end.
            state.update { list ->
                if (list.any { it.id == tv.id }) {
                    list.map { if (it.id == tv.id) tv else it }
                } else {
                    list + tv
                }
            }
        }
    }

    override suspend fun forget(tvId: TvId) {
        lock.withLock {
            store.delete("tvs/${tvId.value}/tv.json")
            state.update { list -> list.filterNot { it.id == tvId } }
        }
    }
}
