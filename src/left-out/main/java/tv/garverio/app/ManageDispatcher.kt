/*
 * Lets a ManageMachine be passed around as a function of one ManageIntent, with each call
 * forwarded to the machine's dispatch.
 */
package tv.garverio.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import tv.garverio.core.flows.ManageIntent
import tv.garverio.core.flows.ManageMachine

/** Bound reference to the manage machine's dispatch. */
internal class ManageDispatcher(machine: ManageMachine) :
    FunctionReferenceImpl(
        1,
        machine,
        ManageMachine::class.java,
        "dispatch",
        "dispatch(Ljava/lang/Object;)V",
        0,
    ),
    Function1<ManageIntent, Unit> {
    /**
     * The stored receiver is the constructor's machine, so casting it back to ManageMachine cannot
     * fail.
     */
    override fun invoke(p0: ManageIntent) {
        (receiver as ManageMachine).dispatch(p0)
    }
}
