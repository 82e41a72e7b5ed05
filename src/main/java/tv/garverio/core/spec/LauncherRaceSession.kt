package tv.garverio.core.spec

/** One televised session ("Race", "Qualifying"). `start` is a free-form wall-clock string ("Sun 4:30 PM ET"). */
data class LauncherRaceSession(val name: String, val start: String)
