package tv.garverio.core.model

/** Resumable cleanup-wizard draft, stored with the TV record (see [Tv.wizard]).
 *  [kept] is the hide set; [extraOff] is "show as OFF but don't hide" extras. */
data class WizardDraft(
    val step: Int,
    val level: Level,
    val kept: Set<PackageName>,
    val extraOff: Set<PackageName>,
    val dock: List<PackageName>?,
    val themeId: String?,
    val keepDebuggingOn: Boolean,
    val planId: PlanId?,
    val updatedAtMs: Long,
    // Whether the shield curtain is on during review; on by default.
    val curtain: Boolean = true,
)
