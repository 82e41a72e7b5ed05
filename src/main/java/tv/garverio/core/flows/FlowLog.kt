package tv.garverio.core.flows

/** Observation escape for exceptional raw diagnostics. */
interface FlowLog {
    fun line(text: String)
    /**
     * None drops every line, for callers that keep no log.
     */
    companion object { val None: FlowLog = object : FlowLog { override fun line(text: String) {} } }
}
