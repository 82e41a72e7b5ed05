/*
 * Serializable record whose fields all default to null or false, so encoded input may omit any of
 * them.
 */
package tv.garverio.core.spec

import kotlinx.serialization.Serializable

@Serializable
data class TestedMeta(
    val by: String? = null,
    val firmware: String? = null,
    val daysLivedWith: Int? = null,
    val rebootTested: Boolean = false,
)
