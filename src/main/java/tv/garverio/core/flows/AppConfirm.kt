package tv.garverio.core.flows

/** Destructive actions that need confirming. */
enum class AppConfirm { RESET_KEY, DELETE_EVERYTHING }
