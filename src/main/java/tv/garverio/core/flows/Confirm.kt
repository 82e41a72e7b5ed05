package tv.garverio.core.flows

/**
 * A confirmation the shell must put in front of the user before an action runs.
 * This only names the confirmations so the shell can key its dialogs exhaustively
 * instead of matching strings.
 */
enum class Confirm {
    /**
     * Neither shown mapping returns this; only stopAndUndo yields it.
     */
    STOP_AND_UNDO,

    STOP_HERE,

    UNDO,
}
