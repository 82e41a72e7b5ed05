/*
 * Supplies the curtain artifact from a blob bundled with the app, but only after its sha256 and
 * byte size match the pinned values. The package, version and signer in the returned artifact come
 * from these constants; none of them is read from the blob.
 */
package tv.garverio.core.trust

import tv.garverio.core.model.LauncherArtifact
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Sha256
import tv.garverio.core.store.BlobStore

/**
 * The pinned bundled curtain, read from the app's bundled blobs and verified against its pin.
 */
class BundledCurtainPin(private val blobs: BlobStore) : CurtainPin {
    override fun bundled(): LauncherArtifact {
        val blob = blobs.bundled(CURTAIN_ASSET)
        // check throws IllegalStateException with this message when either the hash or the size
        // differs, so callers get an exception rather than an unmatched artifact.
        check(blob.sha256.value == PINNED_SHA256 && blob.size == PINNED_SIZE) {
            "bundled curtain does not match its pin (sha256 ${blob.sha256.value}, ${blob.size} bytes)"
        }
        return LauncherArtifact(
            pkg = PackageName(CURTAIN_PACKAGE),
            versionCode = PINNED_VERSION_CODE,
            versionName = PINNED_VERSION_NAME,
            sha256 = Sha256(PINNED_SHA256),
            signer = Sha256(PINNED_SIGNER_SHA256),
            blob = blob,
        )
    }

    private companion object {
        // Expected identity of the bundled cleanyourtv-curtain.apk.
        const val PINNED_SHA256 = "eb21e112c97121a3ed7f4db1c7fbf2169bc172a14bb3f8ca781079de4651662e"

        const val PINNED_SIZE = 65955L

        /**
         * Used as given for versionCode; only the hash and size are compared.
         */
        const val PINNED_VERSION_CODE = 1L
        const val PINNED_VERSION_NAME = "0.1"

        const val CURTAIN_PACKAGE = "tv.garverio.curtain"

        const val PINNED_SIGNER_SHA256 = "576418154bec6505bfc709ccaa6ae85b6e09d98eb89f4a25147ca1b4b0505132"

        const val CURTAIN_ASSET = "cleanyourtv-curtain.apk"
    }
}
