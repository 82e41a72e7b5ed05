package tv.garverio.core.flows

/** Why the new home screen can't be set up, as a named reason. */
enum class HomeBlock {
    /**
     * HomeDecisions saves these by name, so renaming one makes saved blocks unreadable.
     */
    NONE, TV_REFUSES, OLD_ANDROID, UNKNOWN_HOME, WIZARD_WIFI, WIZARD_WIFI_UNKNOWN,
    CASTING, BOOT_LOOP, WIZARD_STAYS_ON, HOME_CHANGED,
}
