package tv.garverio.core.trust

/**
 * The Curtain build pinned in the shipped APK.
 */
object PinnedCurtain {
    /** The Curtain's package name. */
    const val PACKAGE = "tv.garverio.curtain"

    /** The receiver the host addresses a Cue to. */
    const val RECEIVER = ".CueReceiver"

    /** The Curtain's activity. */
    const val ACTIVITY = ".CurtainActivity"

    /** The asset file name. */
    const val ASSET_NAME = "cleanyourtv-curtain.apk"

    /**
     * The pinned Curtain's SIGNER_SHA256 matches the Launcher's, so both builds carry the same
     * signing certificate.
     */
    const val VERSION_NAME = "0.1"
    const val VERSION_CODE = 1L

    /** Byte length of [ASSET_NAME]. */
    const val SIZE = 65_955L

    /** SHA-256 of the asset. Lowercase hex. */
    const val SHA256 = "eb21e112c97121a3ed7f4db1c7fbf2169bc172a14bb3f8ca781079de4651662e"

    /** SHA-256 of the Curtain's *signing certificate*. Lowercase hex. */
    const val SIGNER_SHA256 = "576418154bec6505bfc709ccaa6ae85b6e09d98eb89f4a25147ca1b4b0505132"
}
