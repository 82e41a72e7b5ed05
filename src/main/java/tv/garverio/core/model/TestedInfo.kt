/*
 * Holds testing details; only rebootTested is required, and the other three fields may be null.
 */
package tv.garverio.core.model

data class TestedInfo(
    val by: String?,
    val firmware: String?,
    val daysLivedWith: Int?,
    val rebootTested: Boolean,
)
