package tv.garverio.app

import tv.garverio.core.session.TvSession

/** Loads the original home options for the choice dialog. */
internal suspend fun originalHomeChoices(ops: LibraryOps, session: TvSession) = ops.originalHomeOptions(session)
