package tv.garverio.core.model

/**
 * A permission paired with a plain-language description of it.
 */
data class PermissionStatement(val permission: String, val plainWords: String)
