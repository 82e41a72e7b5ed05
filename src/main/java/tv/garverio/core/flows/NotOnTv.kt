package tv.garverio.core.flows

/** Everything the not-on-your-TV screen draws. */
data class NotOnTv(
    val reason: HomeBlock?,
    val brand: String,
    val fireTv: Boolean = false,
    val unlisted: Boolean = false,
    val setupAgain: Boolean = false,
    val helpAddTv: Boolean = false,
)
