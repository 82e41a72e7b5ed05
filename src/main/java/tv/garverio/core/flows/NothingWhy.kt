/*
 * Three fixed cases, whose ordinals follow declaration order, so reordering them changes those
 * ordinals.
 */
package tv.garverio.core.flows

enum class NothingWhy {
    NOTHING_PLANNED,
    KEPT_ON,
    STOPPED,
}
