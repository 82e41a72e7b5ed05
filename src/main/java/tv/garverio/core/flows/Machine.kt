package tv.garverio.core.flows

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * A state machine: every event goes through [reduce] to produce the next state, then
 * [handle] runs with the states before and after the transition.
 *
 * [state] is a StateFlow holding the current state; [effects] is a Flow backed by a channel,
 * so each effect is received once.
 */
abstract class Machine<S : Any, in I : Any, E : Any>(
    initial: S,
    protected val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow(initial)
    private val effectChannel = Channel<E>(Channel.BUFFERED)

    val state: StateFlow<S> = mutableState.asStateFlow()
    val effects: Flow<E> = effectChannel.receiveAsFlow()

    fun dispatch(intent: I) {
        send(intent)
    }

    /**
     * Takes Any so subclasses can feed internal events through send alongside public intents.
     */
    protected abstract fun reduce(state: S, event: Any): S

    protected fun send(event: Any) {
        val before = mutableState.value
        val after = reduce(before, event)
        // State is published before handle runs, so collectors may see the new state first.
        mutableState.value = after
        handle(event, before, after)
    }

    protected fun effect(effect: E) {
        // Never suspends: once the buffer is full, trySend fails and the effect is dropped.
        effectChannel.trySend(effect)
    }

    /** Hook run after each transition, outside [reduce]. Does nothing by default. */
    protected open fun handle(event: Any, before: S, after: S) = Unit
}
