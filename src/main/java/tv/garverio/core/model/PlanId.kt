/*
 * Distinct type for plan identifier strings, compiled to String where possible.
 */
package tv.garverio.core.model

@JvmInline
value class PlanId(val value: String)
