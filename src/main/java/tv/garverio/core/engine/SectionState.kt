/*
 * Lists the three states a guarded section can be in.
 */
package tv.garverio.core.engine

enum class SectionState { ARMED, CONFIRMED, ROLLED_BACK }
