/*
 * Five status values for a TV: connected, waiting, working, debugging off, offline.
 */
package tv.garverio.ui.design.component

enum class TvStatus { CONNECTED, WAITING, WORKING, DEBUGGING_OFF, OFFLINE }
