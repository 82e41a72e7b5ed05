package tv.garverio.app

import tv.garverio.core.session.TvSession

/** Opens either the original home or the installed theme. */
internal suspend fun openTvHomeFallback(original: Boolean, ops: LibraryOps, session: TvSession, preferred: String?) {
    // Only the original-home path uses preferred. The theme path ignores it.
    if (original) ops.openOriginalHome(session, preferred) else ops.openInstalledTheme(session)
}
