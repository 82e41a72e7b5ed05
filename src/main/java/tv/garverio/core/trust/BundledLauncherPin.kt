/*
 * Supplies the launcher artifact from a blob bundled with the app, but only after its sha256 and
 * byte size match the pinned values. The package, version and signer in the returned artifact come
 * from these constants; none of them is read from the blob.
 */
package tv.garverio.core.trust

import tv.garverio.core.model.LauncherArtifact
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Sha256
import tv.garverio.core.store.BlobStore

/**
 * The pinned bundled launcher, read from the app's bundled blobs and verified against its pin
 * before it is returned.
 */
class BundledLauncherPin(private val blobs: BlobStore) : LauncherPin {
    override fun bundled(): LauncherArtifact {
        val blob = blobs.bundled(LAUNCHER_ASSET)
        // A mismatch in either hash or size makes check throw IllegalStateException, so no
        // unmatched artifact is ever returned.
        check(blob.sha256.value == PINNED_SHA256 && blob.size == PINNED_SIZE) {
            "bundled launcher does not match its pin (sha256 ${blob.sha256.value}, ${blob.size} bytes)"
        }
        return LauncherArtifact(
            pkg = PackageName(LAUNCHER_PACKAGE),
            versionCode = PINNED_VERSION_CODE,
            versionName = PINNED_VERSION_NAME,
            sha256 = Sha256(PINNED_SHA256),
            signer = Sha256(PINNED_SIGNER_SHA256),
            blob = blob,
        )
    }

    private companion object {
        // Expected identity of the bundled cleanyourtv-launcher.apk.
        const val PINNED_SHA256 = "42692e10a44562f47ed63275578589ee61dae2356ff97f584ab8a59d56dc6bdd"
        const val PINNED_SIZE = 421299L
        const val PINNED_VERSION_CODE = 6L
        const val PINNED_VERSION_NAME = "2.5"
        const val LAUNCHER_PACKAGE = "com.gathin.tvhome"
        /**
         * Holds the same value as the curtain pin's signer constant.
         */
        const val PINNED_SIGNER_SHA256 = "576418154bec6505bfc709ccaa6ae85b6e09d98eb89f4a25147ca1b4b0505132"
        const val LAUNCHER_ASSET = "cleanyourtv-launcher.apk"
    }
}
