/*
 * Models each user action in setup as a value of one sealed type, so a `when` over it can be
 * exhaustive without an else branch; actions without input are data objects, and the rest are data
 * classes carrying their input.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.PackageName
import tv.garverio.core.store.GatePass

/**
 * Every thing the user can DO, as data.
 */
sealed interface SetupIntent {
    /**
     * Data objects are singletons with a readable toString, so they compare and log without any
     * payload.
     */
    data object Start : SetupIntent
    data object YesISeeIt : SetupIntent
    data object StopAndUndo : SetupIntent
    data object TryWithWizardOff : SetupIntent
    data object CarryOn : SetupIntent

    /**
     * Host and address arrive as raw strings, and this type does no parsing or validation.
     */
    data class PickTv(val host: String) : SetupIntent
    data class EnterAddress(val ip: String) : SetupIntent
    data object AskTvAgain : SetupIntent

    data object ConfirmIdentity : SetupIntent
    data object RejectIdentity : SetupIntent
    data class CredentialPassed(val pass: GatePass) : SetupIntent
    data object CredentialFailed : SetupIntent
    data class ShowOnTv(val on: Boolean) : SetupIntent

    /**
     * Data classes compare by value, so two equal Keep intents are indistinguishable.
     */
    data class Keep(val pkg: PackageName, val keep: Boolean) : SetupIntent
    data class SetDock(val dock: List<PackageName>) : SetupIntent
    data class SetTheme(val id: String) : SetupIntent
    data object MakeItClean : SetupIntent
    data object UndoWhatWeDid : SetupIntent
    data object Restart : SetupIntent

    data object SelectPlusPlan : SetupIntent
    data object SelectFreePrivacy : SetupIntent
    data object AddCard : SetupIntent

    data object LeaveOldHome : SetupIntent
    data object SaveRestoreNote : SetupIntent
    data object OpenRestore : SetupIntent
    data object NoPutItBack : SetupIntent

    data class KeepDebuggingOn(val on: Boolean) : SetupIntent
    data class ChangeFamily(val family: String) : SetupIntent
    /* Fully qualified: the nested class shadows the top-level StopAction. */
    data class StopAction(val action: tv.garverio.core.flows.StopAction) : SetupIntent

    /**
     * The sheet may be null, so the handler must cover that case.
     */
    data class Open(val sheet: Sheet?) : SetupIntent
    data object Finish : SetupIntent
}
