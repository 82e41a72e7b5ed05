/*
 * Runs a best-effort uninstall only when the package may be installed, then always runs a cleanup
 * script.
 */
package tv.garverio.core.probe

import tv.garverio.core.session.TvSession

/** Best-effort failed-install cleanup. */
internal suspend fun AdbProber.installRefusal(mayBeInstalled: Boolean, session: TvSession) {
    if (mayBeInstalled) {
        bestEffort(session, ProbeScripts.NOOP_UNINSTALL, 60_000L)
    }
    bestEffort(session, ProbeScripts.NOOP_CLEANUP)
}
