/*
 * Holds the app's two settings, which AppPrefs loads, saves and publishes.
 */
package tv.garverio.core.flows

/**
 * Both default to true, as does any setting missing when loaded.
 */
data class AppPrefsValue(val haptics: Boolean = true, val largeTextFollowsSystem: Boolean = true)
