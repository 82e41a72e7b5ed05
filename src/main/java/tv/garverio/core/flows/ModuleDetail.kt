/*
 * Bundles one module, a chosen version of it, key12 and whether it is installed.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.Module
import tv.garverio.core.model.ModuleVersion

data class ModuleDetail(
    val module: Module,
    val version: ModuleVersion,
    val key12: String,
    val installed: Boolean,
)
