package tv.garverio.core.backup

/**
 * How a change is undone; each RestoreStep carries exactly one kind.
 */
enum class RestoreStepKind {
    /** Undone by putting the change back. */
    PUT_BACK,

    /** Undone by removing an app. */
    REMOVE_APP,

    /** Cannot be undone from a laptop. */
    NOT_FROM_LAPTOP,
}
