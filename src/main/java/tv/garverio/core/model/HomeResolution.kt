/*
 * Pairs an optional resolved Component with a list of HomeClaimant entries.
 */
package tv.garverio.core.model

data class HomeResolution(
    val resolved: Component?,
    val claimants: List<HomeClaimant>,
)
