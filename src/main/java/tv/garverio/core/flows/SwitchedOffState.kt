/*
 * Immutable state snapshot whose defaults describe the start: loading true, empty groups, nothing
 * busy, count zero.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.Level
import tv.garverio.core.model.PackageName

/**
 * busy holds at most one package at a time; null means none.
 */
data class SwitchedOffState(
    val tvName: String = "",
    val level: Level = Level.SIMPLE,
    val groups: List<OffGroup> = emptyList(),
    val askGroups: List<OffGroup> = emptyList(),
    val busy: PackageName? = null,
    val loading: Boolean = true,
    val count: Int = 0,
)
