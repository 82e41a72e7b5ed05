/*
 * Gives each section a distinct lowercase key, for example SWITCHED_OFF maps to "switchedoff".
 */
package tv.garverio.core.flows

enum class ManageSection(
    val key: String,
) {
    HOME_SCREEN("home"),
    MODULES("modules"),
    SWITCHED_OFF("switchedoff"),
    LEFTOVERS("leftovers"),
    RESTORE_POINT("restore"),
    TV_SETTINGS("tvsettings"),
}
