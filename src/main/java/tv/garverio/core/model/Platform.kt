/*
 * Closed set of the four device platforms a profile can target.
 */
package tv.garverio.core.model

enum class Platform { ANDROID_TV, GOOGLE_TV, FIRE_OS, TCL_CN }
