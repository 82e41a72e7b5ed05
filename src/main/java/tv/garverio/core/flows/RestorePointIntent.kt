/*
 * Closed set of intents; every case except RemoveLauncher is a data-free singleton, and
 * RemoveLauncher carries a boolean choosing whether to remove.
 */
package tv.garverio.core.flows

sealed interface RestorePointIntent {
    data object Confirm : RestorePointIntent
    data object Cancel : RestorePointIntent
    data object SaveCopy : RestorePointIntent
    data object PreviewUndo : RestorePointIntent
    data object PutEverythingBack : RestorePointIntent
    data object CleanAgain : RestorePointIntent
    data object BeforeFactoryReset : RestorePointIntent
    data class RemoveLauncher(val remove: Boolean) : RestorePointIntent
}
