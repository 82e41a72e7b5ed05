package tv.garverio.core.planner

/** The summary block: the groups, the names kept, the dock and the home screen facts. */
public data class PlanSummary(
    public val groups: List<GroupSummary>,
    public val keepNames: List<String>,
    public val dock: List<String>,
    public val homeScreenPossible: Boolean,
    public val replacesLauncher: Boolean,
)
