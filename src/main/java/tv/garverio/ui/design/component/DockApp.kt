/*
 * Holds a dock app's key and name, compared by value.
 */
package tv.garverio.ui.design.component

data class DockApp(val key: String, val name: String)
