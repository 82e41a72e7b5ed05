package tv.garverio.core.spec

import tv.garverio.core.model.PackageName

/**
 * The return type is non-null, so every package gets PackageFacts.
 */
internal interface FactsTable {
    fun lookup(pkg: PackageName): PackageFacts
}
