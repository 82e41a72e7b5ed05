/*
 * Three-valued enum with the constants DISABLE, ASK and KEEP, and no fields.
 */
package tv.garverio.core.model

enum class GroupDefault { DISABLE, ASK, KEEP }
