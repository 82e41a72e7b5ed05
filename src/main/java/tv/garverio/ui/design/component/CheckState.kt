/*
 * Three check states, DONE, NONE and PENDING, carrying no data.
 */
package tv.garverio.ui.design.component

enum class CheckState { DONE, NONE, PENDING }
