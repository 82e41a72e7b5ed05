package tv.garverio.core.model

/**
 * Previously observed state kept alongside an operation; every field is optional.
 */
data class Prior(
    val packageState: EnabledState? = null,
    val settingValue: String? = null,
    val home: Component? = null,
    val overlay: ByteArray? = null,
    val present: Boolean? = null,
)
