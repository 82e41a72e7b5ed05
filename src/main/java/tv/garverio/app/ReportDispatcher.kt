/*
 * Lets a ReportMachine be passed around as a plain function, forwarding each ReportIntent
 * unchanged to its dispatch.
 */
package tv.garverio.app

import tv.garverio.core.flows.ReportIntent
import tv.garverio.core.flows.ReportMachine

/** Named [ReportIntent] dispatcher. */
internal class ReportDispatcher(private val machine: ReportMachine) : (ReportIntent) -> Unit {
    override fun invoke(intent: ReportIntent) {
        machine.dispatch(intent)
    }
}
