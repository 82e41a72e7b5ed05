/*
 * Four states a narration line can be in; NarrationLine holds one.
 */
package tv.garverio.ui.design.component

enum class NarrationState { DOING, DONE, UPCOMING, SKIPPED }
