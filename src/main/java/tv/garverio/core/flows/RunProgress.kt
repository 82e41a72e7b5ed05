/*
 * Holds a run's done step and disable counts plus two flags.
 */
package tv.garverio.core.flows

data class RunProgress(
    val doneSteps: Int,
    val doneDisables: Int,
    val openSection: Boolean,
    val ended: Boolean,
)
