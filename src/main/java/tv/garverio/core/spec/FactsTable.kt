package tv.garverio.core.spec

import tv.garverio.core.model.PackageName

/**
 * The return type is nullable: a package the table does not list has no PackageFacts.
 */
interface FactsTable {
    fun lookup(pkg: PackageName): PackageFacts?
}
