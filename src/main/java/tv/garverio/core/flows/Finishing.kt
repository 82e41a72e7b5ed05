package tv.garverio.core.flows

/** Whether finishing is still switching apps off or done. */
enum class Finishing { SWITCHING, DONE }
