/*
 * Immutable state of the home screen, holding TV name, dock and app choices, themes, stock and
 * update previews, and flags; every field has a default, so HomeScreenState() builds an empty
 * state and copy updates it.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.Component
import tv.garverio.core.planner.Plan

/**
 * Defaults mean no busy task, four columns, no pending update, and the home screen counted as
 * ours.
 */
data class HomeScreenState(
    val tvName: String = "",
    val dock: List<AppChoice> = emptyList(),
    val apps: List<AppChoice> = emptyList(),
    val themeId: String? = null,
    val themes: List<ThemeOption> = emptyList(),
    val drift: Boolean = false,
    val stock: Component? = null,
    val stockPreview: Plan? = null,
    val busy: tv.garverio.core.flows.Busy? = null,
    val homeScreenOurs: Boolean = true,
    val columns: Int = 4,
    val updateTo: String? = null,
    val updatePreview: tv.garverio.core.planner.Plan? = null,
    val tvSideSettings: Boolean = false,
    val notOnTv: tv.garverio.core.flows.NotOnTv? = null,
)
