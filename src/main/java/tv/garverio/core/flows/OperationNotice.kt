package tv.garverio.core.flows

import tv.garverio.core.model.TvId

/** What the screen puts in the notification tray for one running operation. */
data class OperationNotice(val tvId: TvId, val text: String, val percent: Int?, val look: Boolean)
