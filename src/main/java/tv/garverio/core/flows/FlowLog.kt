package tv.garverio.core.flows

/** Observation escape for exceptional raw diagnostics. */
fun interface FlowLog {
    fun line(text: String)
    /**
     * none drops every line, for callers that keep no log.
     */
    companion object { val none: FlowLog = object : FlowLog { override fun line(text: String) {} } }
}
