/*
 * Two-valued enum separating SIMPLE from CUSTOM, with no fields or methods.
 */
package tv.garverio.core.model

enum class Level { SIMPLE, CUSTOM }
