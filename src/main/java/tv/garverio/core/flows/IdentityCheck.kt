package tv.garverio.core.flows

/** TV identity: model + serial-last-4 + screenshot. */
data class IdentityCheck(
    val model: String,
    val serialLast4: String,
    val screenshot: ByteArray?,
)
