package tv.garverio.core.spec

/** One race round — name + track + the televised sessions. */
data class LauncherRace(val round: Int, val name: String, val place: String, val sessions: List<LauncherRaceSession>)
