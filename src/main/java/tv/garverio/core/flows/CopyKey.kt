/*
 * Maps each piece of user-facing copy to the name of a string resource: every constant carries its
 * resource key in res, and most keys are simply the constant's name in lower case. Constants are
 * grouped by prefix into gate texts, notifications, banners and STOP_ screens, where a screen's
 * parts use the suffixes TITLE, BODY and PRIMARY, SECONDARY or TERTIARY. Because res is a plain
 * string, the compiler does not check that a matching entry exists in strings.xml. Renaming a
 * constant leaves its key untouched, while editing res changes which resource it points to.
 */
package tv.garverio.core.flows

/** Closed set of the shipped copy keys; [res] is the `strings.xml` key each entry resolves to. */
enum class CopyKey(val res: String) {
    GATE_TITLE("gate_title"),
    GATE_SUBTITLE("gate_subtitle"),
    GATE_SUBTITLE_RESET_KEY("gate_subtitle_reset_key"),
    GATE_SUBTITLE_DELETE_ALL("gate_subtitle_delete_all"),
    NOTIFY_PROGRESS("notify_progress"),
    NOTIFY_LOOK("notify_look"),
    BANNER_FIRE("banner_fire"),
    BANNER_TCL("banner_tcl"),
    /**
     * Breaks the lower-case-name pattern: the key carries a _usb suffix the constant name lacks,
     * so searching resources by the constant name will miss it.
     */
    BANNER_MIBOX("banner_mibox_usb"),
    STOP_TV_NOT_FOUND_TITLE("stop_tv_not_found_title"),
    STOP_TV_NOT_FOUND_BODY("stop_tv_not_found_body"),
    STOP_TV_NOT_FOUND_PRIMARY("stop_tv_not_found_primary"),
    STOP_TV_NOT_FOUND_SECONDARY("stop_tv_not_found_secondary"),
    STOP_WRONG_NETWORK_TITLE("stop_wrong_network_title"),
    STOP_WRONG_NETWORK_BODY("stop_wrong_network_body"),
    STOP_WRONG_NETWORK_PRIMARY("stop_wrong_network_primary"),
    STOP_WRONG_NETWORK_SECONDARY("stop_wrong_network_secondary"),
    // Wi-Fi switched off entirely; shares the wrong-network title.
    STOP_WIFI_OFF_BODY("stop_wrong_network_off_body"),
    /**
     * The identity-changed screen defines only a title, body and primary key, with no secondary
     * entry.
     */
    STOP_IDENTITY_CHANGED_TITLE("stop_identity_changed_title"),
    STOP_IDENTITY_CHANGED_BODY("stop_identity_changed_body"),
    STOP_IDENTITY_CHANGED_PRIMARY("stop_identity_changed_primary"),
    STOP_TV_NOT_SUPPORTED_TITLE("stop_tv_not_supported_title"),
    STOP_TV_NOT_SUPPORTED_BODY("stop_tv_not_supported_body"),
    STOP_TV_NOT_SUPPORTED_PRIMARY("stop_tv_not_supported_primary"),
    STOP_HOME_SETUPWRAITH_TITLE("stop_home_setupwraith_title"),
    STOP_HOME_SETUPWRAITH_BODY("stop_home_setupwraith_body"),
    STOP_HOME_SETUPWRAITH_PRIMARY("stop_home_setupwraith_primary"),
    STOP_HOME_SETUPWRAITH_SECONDARY("stop_home_setupwraith_secondary"),
    /**
     * There are no separate WIFI title or secondary entries; the _WIFI variants define only a body
     * and primary, and the unknown-Wi-Fi variant only a body.
     */
    STOP_HOME_SETUPWRAITH_WIFI_BODY("stop_home_setupwraith_wifi_body"),
    STOP_HOME_SETUPWRAITH_WIFI_PRIMARY("stop_home_setupwraith_wifi_primary"),
    STOP_HOME_SETUPWRAITH_WIFI_UNKNOWN_BODY("stop_home_setupwraith_wifi_unknown_body"),
    STOP_HOME_OTHER_LAUNCHER_TITLE("stop_home_other_launcher_title"),
    STOP_HOME_OTHER_LAUNCHER_BODY("stop_home_other_launcher_body"),
    STOP_HOME_OTHER_LAUNCHER_PRIMARY("stop_home_other_launcher_primary"),
    STOP_HOME_OTHER_LAUNCHER_SECONDARY("stop_home_other_launcher_secondary"),
    STOP_HOME_UNKNOWN_TITLE("stop_home_unknown_title"),
    STOP_HOME_UNKNOWN_BODY("stop_home_unknown_body"),
    STOP_HOME_UNKNOWN_PRIMARY("stop_home_unknown_primary"),
    STOP_HOME_UNKNOWN_SECONDARY("stop_home_unknown_secondary"),
    STOP_HOME_USER_SAID_NO_TITLE("stop_home_user_said_no_title"),
    STOP_HOME_USER_SAID_NO_BODY("stop_home_user_said_no_body"),
    STOP_HOME_USER_SAID_NO_PRIMARY("stop_home_user_said_no_primary"),
    STOP_HOME_USER_SAID_NO_SECONDARY("stop_home_user_said_no_secondary"),
    STOP_HOME_TIMED_OUT_TITLE("stop_home_timed_out_title"),
    STOP_HOME_TIMED_OUT_BODY("stop_home_timed_out_body"),
    STOP_HOME_TIMED_OUT_PRIMARY("stop_home_timed_out_primary"),
    STOP_HOME_TIMED_OUT_SECONDARY("stop_home_timed_out_secondary"),
    STOP_CONNECTION_LOST_TITLE("stop_connection_lost_title"),
    STOP_CONNECTION_LOST_BODY("stop_connection_lost_body"),
    STOP_CONNECTION_LOST_PRIMARY("stop_connection_lost_primary"),
    STOP_CONNECTION_LOST_SECONDARY("stop_connection_lost_secondary"),
    /**
     * Connection-lost is one of only two screens here with a tertiary key; the other is the resume
     * screen.
     */
    STOP_CONNECTION_LOST_TERTIARY("stop_connection_lost_tertiary"),
    /**
     * Step-failed has just a title and body, with no action-label keys.
     */
    STOP_STEP_FAILED_TITLE("stop_step_failed_title"),
    STOP_STEP_FAILED_BODY("stop_step_failed_body"),
    STOP_RESUME_TITLE("stop_resume_title"),
    STOP_RESUME_BODY("stop_resume_body"),
    /**
     * Its key belongs to the same stop_resume_home_* family that the put-back entries below map
     * to, so that resource group serves both names.
     */
    STOP_RESUME_HOME_BODY("stop_resume_home_body"),
    STOP_RESUME_PRIMARY("stop_resume_primary"),
    STOP_RESUME_SECONDARY("stop_resume_secondary"),
    STOP_RESUME_TERTIARY("stop_resume_tertiary"),
    STOP_RESUME_CHANGE_TITLE("stop_resume_change_title"),
    STOP_RESUME_CHANGE_BODY("stop_resume_change_body"),
    // The put-back entries map onto the stop_resume_home_* keys.
    STOP_HOME_PUT_BACK_TITLE("stop_resume_home_title"),
    STOP_HOME_PUT_BACK_PRIMARY("stop_resume_home_primary"),
    STOP_HOME_PUT_BACK_SECONDARY("stop_resume_home_secondary"),
    STOP_RECONNECT_HOME_BODY("stop_reconnect_home_body"),
    STOP_INSTALL_FAILED_TITLE("stop_install_failed_title"),
    /**
     * Another exception to the naming pattern: the key has a _generic_ segment that the constant
     * name leaves out.
     */
    STOP_INSTALL_FAILED_BODY("stop_install_failed_generic_body"),
    STOP_INSTALL_FAILED_PRIMARY("stop_install_failed_primary"),
    STOP_UNDONE_TITLE("stop_undone_title"),
    STOP_UNDONE_BODY("stop_undone_body"),
    STOP_UNDONE_PRIMARY("stop_undone_primary"),
    STOP_PROBE_FAILED_TITLE("stop_probe_failed_title"),
    STOP_PROBE_FAILED_BODY("stop_probe_failed_body"),
    STOP_PROBE_FAILED_PRIMARY("stop_probe_failed_primary"),
    STOP_PROBE_FAILED_SECONDARY("stop_probe_failed_secondary"),
    STOP_NOT_BACK_TITLE("stop_not_back_title"),
    STOP_NOT_BACK_BODY("stop_not_back_body"),
    STOP_NOT_BACK_PRIMARY("stop_not_back_primary"),
    STOP_NOT_BACK_SECONDARY("stop_not_back_secondary"),
}
