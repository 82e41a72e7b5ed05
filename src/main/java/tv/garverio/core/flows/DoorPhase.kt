package tv.garverio.core.flows

/** Where a pairing the user has started has got to. */
enum class DoorPhase { STEPS, CONNECTING, ALLOW, IDENTITY, CONNECTED }
