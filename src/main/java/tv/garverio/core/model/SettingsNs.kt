package tv.garverio.core.model

/** Settings namespaces. */
enum class SettingsNs { SYSTEM, SECURE, GLOBAL }
