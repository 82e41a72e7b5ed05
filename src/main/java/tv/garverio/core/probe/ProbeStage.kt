package tv.garverio.core.probe

/** The stages of a snapshot, reported as it progresses and named in a [ProbeException]. */
enum class ProbeStage { FACTS, PACKAGES, HOME, INPUTS, SETTINGS, LAUNCHER, DONE }
