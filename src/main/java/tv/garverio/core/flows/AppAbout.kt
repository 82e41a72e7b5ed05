package tv.garverio.core.flows

/** About info: app version and flavour, plus phone model and Android version. */
data class AppAbout(val version: String, val flavour: String, val phone: String, val phoneAndroid: String) {
    val appLine: String get() = "$version ($flavour)"
    /**
     * Blank parts are dropped: ("A", "") gives "A"; both blank gives "unknown".
     */
    val phoneLine: String get() = listOf(phone, phoneAndroid).filter { it.isNotBlank() }.joinToString(", ").ifEmpty { "unknown" }
}
