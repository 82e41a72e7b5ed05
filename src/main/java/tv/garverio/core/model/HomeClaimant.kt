/*
 * Pairs a Component with an integer priority, compared by value as a data class.
 */
package tv.garverio.core.model

data class HomeClaimant(val component: Component, val priority: Int)
