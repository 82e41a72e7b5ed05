package tv.garverio.core.trust

import tv.garverio.core.model.ApkInfo
import tv.garverio.core.model.BlobRef

/**
 * The APK parsing seam.
 */
interface ApkInspector {
    /** Reads the APK's info from [blob]; null when it can't be attested (the fetcher then refuses it). */
    fun inspect(blob: BlobRef): ApkInfo?

}
