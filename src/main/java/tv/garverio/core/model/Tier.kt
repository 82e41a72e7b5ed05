/*
 * Four tiers; the declaration order fixes each value's ordinal and its compareTo ordering.
 */
package tv.garverio.core.model

enum class Tier { VERIFIED, COMMUNITY, QUARANTINED, REVOKED }
