package tv.garverio.core.planner

/** Wizard answer to the question: is this my Wi-Fi? */
enum class WizardWifi { NOT_OWNER, OWNER, UNKNOWN }
