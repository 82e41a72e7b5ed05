/*
 * Holds a port number, two optional names and a behindSwitch flag.
 */
package tv.garverio.core.model

data class HdmiSource(
    val port: Int,
    val cecName: String?,
    val tifInputId: String?,
    val behindSwitch: Boolean,
)
