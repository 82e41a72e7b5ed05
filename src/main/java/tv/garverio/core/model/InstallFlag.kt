/*
 * Declares a single constant, REPLACE, with no fields or methods.
 */
package tv.garverio.core.model

enum class InstallFlag { REPLACE }
