package tv.garverio.core.flows

/** Maps stop and open-write actions to the confirmation they raise. */
object Confirmations {
    /** The stop-and-undo confirmation. */
    val stopAndUndo: Confirm = Confirm.STOP_AND_UNDO

    /**
     * The confirmation a stop-case button raises, or null when it runs immediately.
     */
    fun forStopAction(case: StopCase, action: StopAction): Confirm? = when (case) {
        // After a death, only the secondary button asks before undoing. The other buttons run at
        // once.
        StopCase.RESUME_AFTER_DEATH -> if (action == StopAction.SECONDARY) Confirm.UNDO else null
        // Both cases map identically. Primary runs at once, secondary stops here, and tertiary
        // undoes.
        StopCase.CONNECTION_LOST,
        StopCase.STEP_FAILED,
        -> when (action) {
            StopAction.SECONDARY -> Confirm.STOP_HERE
            StopAction.TERTIARY -> Confirm.UNDO
            StopAction.PRIMARY -> null
        }
        else -> null
    }

    /** The confirmation an open-write button raises, or null when it runs immediately. */
    fun forOpenWrite(action: OpenWriteAction): Confirm? = when (action) {
        OpenWriteAction.CARRY_ON -> null
        OpenWriteAction.UNDO -> Confirm.UNDO
        OpenWriteAction.STOP_HERE -> Confirm.STOP_HERE
    }
}
