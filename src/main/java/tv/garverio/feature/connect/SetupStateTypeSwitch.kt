/*
 * Maps a setup state to a branch index: 0 for Welcome, 1 for Picker, 2 for OpenDoor, 3 for
 * PairingNeeded. Only checks at or after entryIndex are tried, with -1 for null and -2 for no
 * match.
 */
package tv.garverio.feature.connect

import java.util.Objects

import tv.garverio.core.flows.SetupState

internal object SetupStateTypeSwitch {
    fun switchDispatch(
        subject: Any?,
        entryIndex: Int,
    ): Int {
        // entryIndex must lie in 0 to 4, or checkIndex throws; at 4 any non-null subject gives -2.
        Objects.checkIndex(entryIndex, 5)
        if (subject == null) {
            return -1
        }
        if (
            entryIndex <= 0 &&
            subject is SetupState.Welcome
        ) {
            return 0
        }
        if (
            entryIndex <= 1 &&
            subject is SetupState.Picker
        ) {
            return 1
        }
        if (
            entryIndex <= 2 &&
            subject is SetupState.OpenDoor
        ) {
            return 2
        }
        if (
            entryIndex <= 3 &&
            subject is SetupState.PairingNeeded
        ) {
            return 3
        }
        return -2
    }
}
