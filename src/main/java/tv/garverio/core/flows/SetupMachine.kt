package tv.garverio.core.flows

/** The copy keys each stop case carries. */
internal fun stopKeys(case: StopCase): StopKeys = when (case) {
    // The when has no else branch, so each new StopCase needs its own branch here before this
    // compiles.
    StopCase.HOME_SETUPWRAITH -> StopKeys(
        CopyKey.STOP_HOME_SETUPWRAITH_TITLE,
        CopyKey.STOP_HOME_SETUPWRAITH_BODY,
        CopyKey.STOP_HOME_SETUPWRAITH_PRIMARY,
        CopyKey.STOP_HOME_SETUPWRAITH_SECONDARY,
    )
    StopCase.HOME_OTHER_LAUNCHER -> StopKeys(
        CopyKey.STOP_HOME_OTHER_LAUNCHER_TITLE,
        CopyKey.STOP_HOME_OTHER_LAUNCHER_BODY,
        CopyKey.STOP_HOME_OTHER_LAUNCHER_PRIMARY,
        CopyKey.STOP_HOME_OTHER_LAUNCHER_SECONDARY,
    )
    // TV_REFUSES_HOME and PAIRING_NEEDED also use this title, body and secondary key, so editing
    // that copy changes three cards.
    StopCase.HOME_UNKNOWN -> StopKeys(
        CopyKey.STOP_HOME_UNKNOWN_TITLE,
        CopyKey.STOP_HOME_UNKNOWN_BODY,
        CopyKey.STOP_HOME_UNKNOWN_PRIMARY,
        CopyKey.STOP_HOME_UNKNOWN_SECONDARY,
    )
    StopCase.HOME_USER_SAID_NO -> StopKeys(
        CopyKey.STOP_HOME_USER_SAID_NO_TITLE,
        CopyKey.STOP_HOME_USER_SAID_NO_BODY,
        CopyKey.STOP_HOME_USER_SAID_NO_PRIMARY,
        CopyKey.STOP_HOME_USER_SAID_NO_SECONDARY,
    )
    StopCase.HOME_TIMED_OUT -> StopKeys(
        CopyKey.STOP_HOME_TIMED_OUT_TITLE,
        CopyKey.STOP_HOME_TIMED_OUT_BODY,
        CopyKey.STOP_HOME_TIMED_OUT_PRIMARY,
        CopyKey.STOP_HOME_TIMED_OUT_SECONDARY,
    )
    // This is one of three cases with a fifth, tertiary key. STEP_FAILED reuses all three action
    // keys, so changing them alters both cards.
    StopCase.CONNECTION_LOST -> StopKeys(
        CopyKey.STOP_CONNECTION_LOST_TITLE,
        CopyKey.STOP_CONNECTION_LOST_BODY,
        CopyKey.STOP_CONNECTION_LOST_PRIMARY,
        CopyKey.STOP_CONNECTION_LOST_SECONDARY,
        CopyKey.STOP_CONNECTION_LOST_TERTIARY,
    )
    // Reuses the connection-lost actions.
    StopCase.STEP_FAILED -> StopKeys(
        CopyKey.STOP_STEP_FAILED_TITLE,
        CopyKey.STOP_STEP_FAILED_BODY,
        CopyKey.STOP_CONNECTION_LOST_PRIMARY,
        CopyKey.STOP_CONNECTION_LOST_SECONDARY,
        CopyKey.STOP_CONNECTION_LOST_TERTIARY,
    )
    StopCase.RESUME_AFTER_DEATH -> StopKeys(
        CopyKey.STOP_RESUME_TITLE,
        CopyKey.STOP_RESUME_BODY,
        CopyKey.STOP_RESUME_PRIMARY,
        CopyKey.STOP_RESUME_SECONDARY,
        CopyKey.STOP_RESUME_TERTIARY,
    )
    // A null secondary key leaves the card with a single action, as for UNDONE, IDENTITY_CHANGED
    // and TV_NOT_SUPPORTED.
    StopCase.INSTALL_FAILED -> StopKeys(
        CopyKey.STOP_INSTALL_FAILED_TITLE,
        CopyKey.STOP_INSTALL_FAILED_BODY,
        CopyKey.STOP_INSTALL_FAILED_PRIMARY,
        null,
    )
    StopCase.UNDONE -> StopKeys(
        CopyKey.STOP_UNDONE_TITLE,
        CopyKey.STOP_UNDONE_BODY,
        CopyKey.STOP_UNDONE_PRIMARY,
        null,
    )
    StopCase.PROBE_FAILED -> StopKeys(
        CopyKey.STOP_PROBE_FAILED_TITLE,
        CopyKey.STOP_PROBE_FAILED_BODY,
        CopyKey.STOP_PROBE_FAILED_PRIMARY,
        CopyKey.STOP_PROBE_FAILED_SECONDARY,
    )
    // The body is the resume-home key rather than a put-back one, so this card changes whenever
    // STOP_RESUME_HOME_BODY changes.
    StopCase.HOME_PUT_BACK -> StopKeys(
        CopyKey.STOP_HOME_PUT_BACK_TITLE,
        CopyKey.STOP_RESUME_HOME_BODY,
        CopyKey.STOP_HOME_PUT_BACK_PRIMARY,
        CopyKey.STOP_HOME_PUT_BACK_SECONDARY,
    )
    StopCase.NOT_BACK_AFTER_RESTART -> StopKeys(
        CopyKey.STOP_NOT_BACK_TITLE,
        CopyKey.STOP_NOT_BACK_BODY,
        CopyKey.STOP_NOT_BACK_PRIMARY,
        CopyKey.STOP_NOT_BACK_SECONDARY,
    )
    StopCase.TV_NOT_FOUND -> StopKeys(
        CopyKey.STOP_TV_NOT_FOUND_TITLE,
        CopyKey.STOP_TV_NOT_FOUND_BODY,
        CopyKey.STOP_TV_NOT_FOUND_PRIMARY,
        CopyKey.STOP_TV_NOT_FOUND_SECONDARY,
    )
    StopCase.WRONG_NETWORK -> StopKeys(
        CopyKey.STOP_WRONG_NETWORK_TITLE,
        CopyKey.STOP_WRONG_NETWORK_BODY,
        CopyKey.STOP_WRONG_NETWORK_PRIMARY,
        CopyKey.STOP_WRONG_NETWORK_SECONDARY,
    )
    StopCase.IDENTITY_CHANGED -> StopKeys(
        CopyKey.STOP_IDENTITY_CHANGED_TITLE,
        CopyKey.STOP_IDENTITY_CHANGED_BODY,
        CopyKey.STOP_IDENTITY_CHANGED_PRIMARY,
        null,
    )
    StopCase.TV_NOT_SUPPORTED -> StopKeys(
        CopyKey.STOP_TV_NOT_SUPPORTED_TITLE,
        CopyKey.STOP_TV_NOT_SUPPORTED_BODY,
        CopyKey.STOP_TV_NOT_SUPPORTED_PRIMARY,
        null,
    )
    // Both fall back to the unknown-home copy, with its secondary action as the only one.
    StopCase.TV_REFUSES_HOME,
    StopCase.PAIRING_NEEDED,
    -> StopKeys(
        CopyKey.STOP_HOME_UNKNOWN_TITLE,
        CopyKey.STOP_HOME_UNKNOWN_BODY,
        CopyKey.STOP_HOME_UNKNOWN_SECONDARY,
        null,
    )
}
