package tv.garverio.core.ops

/** The two shapes of the deployable watchdog line. */
enum class WatchdogVariant {
    /** `nohup setsid sh -c '...' ... &` */
    NOHUP_SETSID,

    /** `( sh -c '...' ... & )` */
    SUBSHELL,
}
