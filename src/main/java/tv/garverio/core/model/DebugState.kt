/*
 * Adds UNKNOWN beside ON and OFF, so a when over it needs three branches.
 */
package tv.garverio.core.model

enum class DebugState { ON, OFF, UNKNOWN }
