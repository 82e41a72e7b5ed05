package tv.garverio.core.trust

/**
 * The Launcher build pinned in the shipped APK.
 */
object PinnedLauncher {
    /** The Launcher's package name. */
    const val PACKAGE = "com.gathin.tvhome"

    /** The asset file name, and the byte length of that asset. */
    const val ASSET_NAME = "cleanyourtv-launcher.apk"
    /**
     * Byte length of ASSET_NAME, pinned alongside SHA256.
     */
    const val SIZE = 421_299L

    /** SHA-256 of the asset. Lowercase hex. */
    const val SHA256 = "42692e10a44562f47ed63275578589ee61dae2356ff97f584ab8a59d56dc6bdd"

    /** SHA-256 of the Launcher's *signing certificate*. Lowercase hex. */
    const val SIGNER_SHA256 = "576418154bec6505bfc709ccaa6ae85b6e09d98eb89f4a25147ca1b4b0505132"

    const val VERSION_CODE = 6L

    const val VERSION_NAME = "2.5"

    /** The upstream commit the Launcher was built from. */
    const val UPSTREAM_COMMIT = "9071ec8d2f41826778f6b4c7f5f42dadc22f5b22"
}
