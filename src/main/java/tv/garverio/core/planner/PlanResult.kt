package tv.garverio.core.planner

/**
 * Because this is sealed, a when over Ok and Refused needs no else branch.
 */
public sealed interface PlanResult {
    /** A plan was built. */
    public data class Ok(public val plan: Plan) : PlanResult

    /** No plan was built; the reasons say why. */
    public data class Refused(public val reasons: List<String>) : PlanResult
}
