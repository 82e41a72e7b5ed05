package tv.garverio.core.planner

import tv.garverio.core.model.DeviceFacts
import tv.garverio.core.model.Platform
import tv.garverio.core.model.Profile

/** Brand scope for the TCL/FFalcon-China exception; GMS devices never qualify. */
object TclChina {
    val BRANDS = setOf("tcl", "ffalcon")
    /**
     * Brand or manufacturer may match alone, compared trimmed and lowercased; a device with GMS
     * never qualifies, whatever its brand.
     */
    fun isTclChina(facts: DeviceFacts): Boolean =
        !facts.hasGms && (facts.brand.trim().lowercase() in BRANDS || facts.manufacturer.trim().lowercase() in BRANDS)

    /** The exact profile is TCL_CN or absent, and the device matches. */
    fun applies(facts: DeviceFacts, exact: Profile?): Boolean =
        (exact == null || exact.platform == Platform.TCL_CN) && isTclChina(facts)
}
