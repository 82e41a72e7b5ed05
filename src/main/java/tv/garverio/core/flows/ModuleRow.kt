/*
 * One list row per module: display text, optional size and accent, tier, installed flag, card
 * answer and update target; ModulesState.filtered matches on name and oneLine.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.Tier

data class ModuleRow(
    val id: String,
    val name: String,
    val oneLine: String,
    val sizeBytes: Long?,
    val licence: String,
    val tier: Tier,
    val accent: String?,
    val installed: Boolean,
    val card: CardAnswer?,
    val updateTo: String?,
)
