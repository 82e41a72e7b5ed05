/*
 * Holds a free-package set and a paid-access check that callers assign; allow passes when no paid
 * access is needed, otherwise it runs the check.
 */
package tv.garverio.ui.design

import java.util.concurrent.CancellationException

object ChoiceAccess {
    var freePackages: Set<String> = emptySet()
    var checkPaidAccess: suspend () -> Boolean = { false }

    /**
     * Every package requires the paid check while the set is left empty.
     */
    fun requiresPlus(packageName: String): Boolean = packageName !in freePackages

    // A failed paid-access check denies access; cancellation is still propagated.
    suspend fun allow(requiresPlus: Boolean): Boolean = !requiresPlus || try {
        checkPaidAccess()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        false
    }
}
