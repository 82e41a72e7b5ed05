package tv.garverio.core.flows

/**
 * What the menu on the report screen asks for; the screen answers it by
 * doing the platform thing.
 */
sealed interface ReportIntent {
    /** Copy the address and open it. */
    data object CopyAndOpen : ReportIntent

    /** Share the report. */
    data object Share : ReportIntent
}
