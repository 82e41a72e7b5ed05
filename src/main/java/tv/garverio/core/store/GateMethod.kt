package tv.garverio.core.store

/** How a gate pass was satisfied. */
enum class GateMethod { BIOMETRIC, DEVICE_CREDENTIAL, NONE }
