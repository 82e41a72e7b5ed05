package tv.garverio.core.flows

import tv.garverio.core.model.PackageName

/**
 * PutBack, Undo and SetOff with false all end with the app back on.
 */
sealed interface SwitchedOffIntent {
    data object Refresh : SwitchedOffIntent
    /** Put a switched-off app back ON. */
    data class PutBack(val pkg: PackageName) : SwitchedOffIntent
    /** Undo: put an app back ON. */
    data class Undo(val pkg: PackageName) : SwitchedOffIntent
    /** Turn an app off (true) or back on (false). */
    data class SetOff(val pkg: PackageName, val off: Boolean) : SwitchedOffIntent
}
