package tv.garverio.core.flows

/**
 * Which store-dependent steps a build flavor includes.
 */
data class StoreRules(
    val updateCheck: Boolean = true,
    val addOns: Boolean = true,
    val updatesOff: Boolean = true,
) {
    override fun toString(): String =
        "StoreRules(updateCheck=" + updateCheck + "" + addOns + ", updatesOff=" + updatesOff + ")"

    companion object {
        /** Full build: every store-dependent step is in. */
        val FULL: StoreRules = StoreRules()

        /** Play build: every store-dependent step is out. */
        val PLAY: StoreRules = StoreRules(updateCheck = false, addOns = false, updatesOff = false)
    }
}
