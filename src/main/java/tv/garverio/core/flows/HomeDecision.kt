package tv.garverio.core.flows

/**
 * The decision whether this device gets the new home screen, and why or why not.
 */
data class HomeDecision(
    val planned: Boolean,
    val block: String? = null,     // a HomeBlock name, only when planned is false
    val alreadyOn: Boolean = false,
) {
    val line: String get() = when {
        planned -> "home switch planned"
        block != null -> "home switch blocked $block"
        alreadyOn -> "home switch not needed (the new home screen is on)"
        else -> "home switch not in the plan"
    }

    companion object {
        /**
         * A block wins over a planned switch; alreadyOn is kept only when nothing blocks and no
         * switch is planned.
         */
        fun of(block: HomeBlock, planHasSwitch: Boolean, alreadyOn: Boolean): HomeDecision = when {
            block != HomeBlock.NONE -> HomeDecision(false, block = block.name)
            planHasSwitch -> HomeDecision(true)
            else -> HomeDecision(false, alreadyOn = alreadyOn)
        }
    }
}
