package tv.garverio.core.flows

/** What the user chose for an open write. */
enum class OpenWriteAction { CARRY_ON, UNDO, STOP_HERE }
