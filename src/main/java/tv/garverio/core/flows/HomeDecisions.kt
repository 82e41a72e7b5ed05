/*
 * Keeps each TV's HomeDecision as a single "home=" line in the store and reads it back. save
 * writes one token, checking planned, then block, then alreadyOn, so only the first set field is
 * kept; load turns the tokens back into decisions, and returns null when there is no home= line or
 * the token is unknown.
 */
package tv.garverio.core.flows

import tv.garverio.core.store.DocumentStore
import tv.garverio.core.model.TvId

/** The saved home decision of a device in the store. */
class HomeDecisions(private val store: DocumentStore) {
    private fun decisionPath(id: TvId) = "tvs/${id.value}/decision.txt"

    suspend fun save(id: TvId, d: HomeDecision): Unit = store.write(decisionPath(id),
        (when {
            d.planned -> "planned"
            d.block != null -> "blocked:${d.block}"
            d.alreadyOn -> "on"
            else -> "none"
        }.let { "home=$it\n" }).encodeToByteArray())

    suspend fun load(id: TvId): HomeDecision? = store.read(decisionPath(id)) { bytes ->
        val v = bytes.decodeToString().lines()
            .firstOrNull { it.startsWith("home=") }?.removePrefix("home=")?.trim() ?: return@read null
        when {
            v == "planned" -> HomeDecision(true)
            // A stored block name that matches no HomeBlock entry, such as blocked:FOO, loads as
            // null.
            v.startsWith("blocked:") ->
                v.removePrefix("blocked:").let { b ->
                    if (HomeBlock.entries.any { block ->
                            block.name == b }
                    ) HomeDecision(false, block = b) else null
                }
            v == "on" -> HomeDecision(false, alreadyOn = true)
            v == "none" -> HomeDecision(false)
            else -> null
        }
    }
}
