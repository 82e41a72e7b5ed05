package tv.garverio.core.flows

/** The presentation seam the flow engine resolves its [CopyKey]s through, in the UI's language. */
interface FlowCopy {
    /** The sentence for [key], in the live UI language, with [args] substituted. */
    fun text(key: CopyKey, args: Map<String, Any?> = emptyMap()): String

    /** A calendar date as the UI wants to show it, in the app's language. */
    fun date(epochMs: Long): String

    /** A date and time as the UI wants to show it, in the app's language. */
    fun dateTime(epochMs: Long): String
}
