/*
 * Bundles a module's id, name and version with its added permission statements.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.PermissionStatement

data class UpdateConsent(
    val moduleId: String,
    val name: String,
    val version: String,
    val added: List<PermissionStatement>,
)
