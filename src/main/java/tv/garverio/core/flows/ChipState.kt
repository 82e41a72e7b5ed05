package tv.garverio.core.flows

/** The five indicator states. */
enum class ChipState { CONNECTED, WAITING, WORKING, DEBUGGING_OFF, OFFLINE }
