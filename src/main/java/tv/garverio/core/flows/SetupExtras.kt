package tv.garverio.core.flows

import tv.garverio.core.model.WizardDraft

/**
 * Extra state the setup flow screens carry alongside the wizard draft.
 */
data class SetupExtras(
    /** The name of the TV, or null while none is known. */
    val tvName: String? = null,
    val chip: ChipState? = null,
    val sheet: Sheet? = null,
    val addressError: Boolean = false,
    val card: StopCard? = null,
    /** Allow attempts that didn't take. */
    val allowRetries: Int = 0,
    val allowDenied: Boolean = false,
    val identity: IdentityCheck? = null,
    val noScreenLock: Boolean = false,
    val starting: Boolean = false,
    val rollingBack: Boolean = false,
    val highlightStop: Boolean = false,
    val reconnect: Reconnect? = null,
    val draft: WizardDraft? = null,
    val themes: List<ThemeOption> = emptyList(),
    val commands: List<String> = emptyList(),
    /** The TV isn't on the known list. */
    val unknownModel: Boolean = false,
    val homePossible: Boolean = true,
    val homeBlock: HomeBlock = HomeBlock.NONE,
    val fireTv: Boolean = false,
    val staleNotice: Boolean = false,
    val finishing: Finishing? = null,
    val restartSlow: Boolean = false,
    val restartReenabled: Int = 0,
    // Done recap.
    val doneLines: List<String> = emptyList(),
    val doneKept: List<String> = emptyList(),
    /** Nothing was done; [doneNothingWhy] tells why. */
    val doneNothing: Boolean = false,
    val doneNothingWhy: NothingWhy = NothingWhy.NOTHING_PLANNED,
    val restorePointPushed: Boolean = false,
    // Pickers.
    val dock: List<AppChoice> = emptyList(),
    val apps: List<AppChoice> = emptyList(),
    /** Number of columns in the dock. */
    val dockColumns: Int = 4,
    val addOns: Boolean = true,
)
