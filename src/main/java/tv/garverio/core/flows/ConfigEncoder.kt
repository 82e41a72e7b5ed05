package tv.garverio.core.flows

import tv.garverio.core.spec.LauncherConfigCodec
import tv.garverio.core.spec.LauncherConfigDoc

/**
 * Hook for encoding a launcher config, injected at the wiring point so callers can
 * substitute their own encoder.
 */
fun interface ConfigEncoder {
    /** Serialise [doc] to the launcher-overlay bytes. */
    fun encode(doc: LauncherConfigDoc): ByteArray

    companion object {
        /** The default: the real codec. */
        val codec: ConfigEncoder = ConfigEncoder { LauncherConfigCodec.encode(it) }
    }
}
