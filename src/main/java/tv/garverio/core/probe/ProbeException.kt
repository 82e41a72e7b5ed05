package tv.garverio.core.probe

/** A probe whose output did not have its expected shape, tagged with the stage that read it. */
class ProbeException(val stage: ProbeStage, val detail: String) : Exception("$stage: $detail")
