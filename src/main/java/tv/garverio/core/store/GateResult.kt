package tv.garverio.core.store

/**
 * NotAvailable still carries a pass; only Failed has none.
 */
sealed interface GateResult {
    /** The gate was passed; [pass] is the issued pass. */
    data class Passed(val pass: GatePass) : GateResult

    /** The gate could not run at all. */
    data class NotAvailable(val pass: GatePass) : GateResult
    /** The prompt failed. */
    data object Failed : GateResult
}
