/*
 * Four values for a step's state: upcoming, current, done or stopped.
 */
package tv.garverio.ui.design.component

enum class StepState { UPCOMING, CURRENT, DONE, STOPPED }
