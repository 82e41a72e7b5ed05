/*
 * Wraps an AppSettingsMachine as a one-argument function, so callers can hold a plain function
 * while each AppSettingsIntent they pass still reaches that machine's dispatch.
 */
package tv.garverio.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import tv.garverio.core.flows.AppSettingsIntent
import tv.garverio.core.flows.AppSettingsMachine

internal class AppSettingsDispatcher(machine: AppSettingsMachine) :
    FunctionReferenceImpl(
        1,
        machine,
        AppSettingsMachine::class.java,
        "dispatch",
        "dispatch(Ljava/lang/Object;)V",
        0,
    ),
    Function1<AppSettingsIntent, Unit> {
    /**
     * The receiver is the machine given to the constructor, so this cast always succeeds.
     */
    override fun invoke(p0: AppSettingsIntent) {
        (receiver as AppSettingsMachine).dispatch(p0)
    }
}
